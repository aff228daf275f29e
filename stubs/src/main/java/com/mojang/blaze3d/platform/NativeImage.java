/* Stand-in for Mojang's NativeImage (1.20.1, SRG names): pixels in an int array. */
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int height;
    private final int[] pixels;
    private final int width;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** getPixelRGBA */
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }

    /** setPixelRGBA */
    public void m_84988_(int x, int y, int colour) { pixels[y * width + x] = colour; }
}
