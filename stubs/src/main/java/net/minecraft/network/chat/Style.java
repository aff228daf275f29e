/* Stand-in for Minecraft's Style (1.20.1, SRG names): a text colour. */
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null);
    private final Integer colour;

    private Style(Integer colour) { this.colour = colour; }

    /** The colour as 0xRRGGBB, or null. */
    public Integer colour() { return colour; }

    /** withColor(int) */
    public Style m_178520_(int rgb) { return new Style(rgb); }
}
