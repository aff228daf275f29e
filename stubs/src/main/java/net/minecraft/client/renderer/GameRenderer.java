/* Stand-in for Minecraft's GameRenderer (1.20.1, SRG names): draws the world; the stand-in keeps only its camera. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** getMainCamera */
    public Camera m_109153_() { return mainCamera; }
}
