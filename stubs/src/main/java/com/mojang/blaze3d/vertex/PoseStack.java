/* Stand-in for Mojang's PoseStack (1.20.1, SRG names): the depth of pushed poses (nothing is transformed). */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    /** translate */
    public void m_252880_(float x, float y, float z) {}

    /** pushPose */
    public void m_85836_() { depth++; }

    /** scale */
    public void m_85841_(float x, float y, float z) {}

    /** popPose */
    public void m_85849_() { depth--; }

    /** mulPose */
    public void m_252781_(org.joml.Quaternionf rotation) {}

    /** translate(double) */
    public void m_85837_(double x, double y, double z) {}
}
