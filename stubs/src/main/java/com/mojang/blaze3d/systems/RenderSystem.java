/* Stand-in for Mojang's RenderSystem: blending switched on and off (nothing is drawn). */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {}

    public static void disableBlend() { blend = false; }

    public static void enableBlend() { blend = true; }
}
