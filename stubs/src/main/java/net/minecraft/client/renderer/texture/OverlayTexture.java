/* Stand-in for Minecraft's OverlayTexture (1.20.1, SRG names): the packed overlay coordinates. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 655360;
}
