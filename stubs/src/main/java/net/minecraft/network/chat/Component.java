/* Stand-in for Minecraft's Component (1.20.1, SRG names): chat text, literal or translatable, with siblings and formatting. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    /** The text as written, keys translated through the lang files the host loaded. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(net.minecraft.locale.Language.m_128107_().render(this));
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** translatableWithFallback */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args).withFallback(fallback);
    }

    /** copy: a mutable copy of this component. */
    MutableComponent m_6881_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** getStyle */
    Style m_7383_();
}
