/* Stand-in for Minecraft's PoseStack (1.20.1, SRG names): a stack of transforms that the client's drawing code pushes and pops. */
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
