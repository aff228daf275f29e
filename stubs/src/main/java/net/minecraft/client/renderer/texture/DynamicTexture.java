/* Stand-in for Minecraft's DynamicTexture (1.20.1, SRG names): a texture drawn from an image in memory. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    /** How many times it was uploaded. */
    public int uploads;

    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }

    public DynamicTexture(NativeImage image) { pixels = image; }

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {}

    /** upload */
    public void m_117985_() { uploads++; }

    /** getPixels */
    public NativeImage m_117991_() { return pixels; }
}
