/* Stand-in for Minecraft's VertexConsumer (1.20.1, SRG names): where drawn vertices go; the stand-in draws nothing. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
