/* Stand-in for Minecraft's TextColor (1.20.1, SRG names): an RGB text colour. */
package net.minecraft.network.chat;

public record TextColor(int value) {
    /** fromRgb */
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    /** getValue */
    public int m_131265_() { return value; }
}
