/* Stand-in for Minecraft's MutableComponent (1.20.1, SRG names): a component whose siblings and formatting can be added to. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private final String text;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The arguments of a translatable component. */
    public Object[] args() { return args; }

    /** The formats added with withStyle. */
    public List<ChatFormatting> formats() { return formats; }

    /** The translation key; null for a literal. */
    public String key() { return key; }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) { formats.add(format); return this; }

    /** withStyle(formats...) */
    public MutableComponent m_130944_(ChatFormatting... format) { formats.addAll(List.of(format)); return this; }

    /** append(text) */
    public MutableComponent m_130946_(String more) { return m_7220_(Component.m_237113_(more)); }

    /** append */
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    /** getSiblings */
    @Override
    public List<Component> m_7360_() { return siblings; }

    /** The literal text; null for a translatable. */
    public String text() { return text; }

    @Override
    public String toString() { return getString(); }
}
