/* Stand-in for Minecraft's PoseStack (1.20.1, SRG names): a stack of transforms that the client's drawing code pushes and pops. */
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
}
