/* Stand-in for FTB Library's Color4I: an opaque RGB colour. */
package dev.ftb.mods.ftblibrary.icon;

public final class Color4I {
    public final int rgb;

    private Color4I(int rgb) {
        this.rgb = rgb;
    }

    public static Color4I rgb(int rgb) {
        return new Color4I(rgb & 0xFFFFFF);
    }
}
