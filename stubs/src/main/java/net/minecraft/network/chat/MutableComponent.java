/* Stand-in for Minecraft's MutableComponent (1.20.1, SRG names): a component whose siblings and formatting can be added to. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final Object[] args;
    private String fallback;
    private final List<ChatFormatting> formats = new ArrayList<>();
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;
    private final String text;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The arguments of a translatable component. */
    public Object[] args() { return args; }

    /** The fallback text of a translatable component made with one, or null. */
    public String fallback() { return fallback; }

    /** The formats added with withStyle. */
    public List<ChatFormatting> formats() { return formats; }

    /** The translation key; null for a literal. */
    public String key() { return key; }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> change) { style = change.apply(style); return this; }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) { formats.add(format); return this; }

    /** withStyle(formats...) */
    public MutableComponent m_130944_(ChatFormatting... format) { formats.addAll(List.of(format)); return this; }

    /** append(text) */
    public MutableComponent m_130946_(String more) { return m_7220_(Component.m_237113_(more)); }

    /** setStyle */
    public MutableComponent m_130948_(Style value) { style = value; return this; }

    /** copy */
    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.fallback = fallback;
        copy.style = style;
        copy.formats.addAll(formats);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    /** getContents */
    @Override
    public ComponentContents m_214077_() {
        return key != null ? new net.minecraft.network.chat.contents.TranslatableContents(key, args)
                : new net.minecraft.network.chat.contents.LiteralContents(text);
    }

    /** getSiblings */
    @Override
    public List<Component> m_7360_() { return siblings; }

    /** getStyle */
    @Override
    public Style m_7383_() { return style; }

    /** The literal text; null for a translatable. */
    public String text() { return text; }

    @Override
    public String toString() { return getString(); }

    /** Sets the fallback text (translatableWithFallback). */
    MutableComponent withFallback(String value) { fallback = value; return this; }
}
