/* Stand-in for Minecraft's VertexConsumer (1.20.1, SRG names): where drawn vertices go; the stand-in's buffers keep none. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(matrix, x, y, z) */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }

    /** endVertex */
    default void m_5752_() {}

    /** normal(matrix, x, y, z) */
    default VertexConsumer m_252939_(org.joml.Matrix3f matrix, float x, float y, float z) { return this; }

    /** uv */
    default VertexConsumer m_7421_(float u, float v) { return this; }

    /** uv2: the light coordinates. */
    default VertexConsumer m_85969_(int light) { return this; }

    /** overlayCoords */
    default VertexConsumer m_86008_(int overlay) { return this; }

    /** color(r, g, b, a) */
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
}
