/* Stand-in for Minecraft's Style (1.20.1, SRG names): a text's colour, bold, underline and its click and hover events; immutable, each with-method gives a new one. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, false, false, false, null, null);
    private final boolean bold;
    private final ClickEvent clickEvent;
    private final Integer color;
    private final HoverEvent hoverEvent;
    private final boolean italic;
    private final boolean underlined;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    /** The colour as RGB, or null. */
    public Integer color() { return color; }

    /** The colour as 0xRRGGBB, or null. */
    public Integer colour() { return color; }

    /** isBold */
    public boolean m_131154_() { return bold; }

    /** isUnderlined */
    public boolean m_131171_() { return underlined; }

    /** getClickEvent */
    public ClickEvent m_131182_() { return clickEvent; }

    /** getHoverEvent */
    public HoverEvent m_131186_() { return hoverEvent; }

    /** withBold */
    public Style m_131136_(Boolean value) { return new Style(color, value, italic, underlined, clickEvent, hoverEvent); }

    /** withColor(ChatFormatting); other formats set bold, italic or underline. */
    public Style m_131140_(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            default -> this; // colours by name are not kept: nothing is drawn
        };
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) { return new Style(color, bold, italic, underlined, event, hoverEvent); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent event) { return new Style(color, bold, italic, underlined, clickEvent, event); }

    /** withItalic */
    public Style m_131155_(Boolean value) { return new Style(color, bold, value, underlined, clickEvent, hoverEvent); }

    /** withUnderlined */
    public Style m_131162_(Boolean value) { return new Style(color, bold, italic, value, clickEvent, hoverEvent); }

    /** withColor(int) */
    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent); }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor colour) { return colour == null ? new Style(null, bold, italic, underlined, clickEvent, hoverEvent) : m_178520_(colour.value()); }
}
