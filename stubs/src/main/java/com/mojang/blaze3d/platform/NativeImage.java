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

    /** read: a PNG's pixels (ABGR, as Minecraft keeps them); a stream that is no image fails */
    public static NativeImage m_85058_(java.io.InputStream in) throws java.io.IOException {
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(in);
        if (png == null) throw new java.io.IOException("Bad PNG");
        NativeImage image = new NativeImage(png.getWidth(), png.getHeight(), false);
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                int argb = png.getRGB(x, y);
                image.m_84988_(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
            }
        }
        return image;
    }

    /** getWidth */
    public int m_84982_() { return width; }

    /** getHeight */
    public int m_85084_() { return height; }

    /** getPixelRGBA */
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }

    /** setPixelRGBA */
    public void m_84988_(int x, int y, int colour) { pixels[y * width + x] = colour; }
}
