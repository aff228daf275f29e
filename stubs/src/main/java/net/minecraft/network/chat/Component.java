/* Stand-in for Minecraft's Component (1.20.1, SRG names): chat text, literal or translatable, with siblings and formatting. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message, FormattedText {
    /** Component to and from its JSON text. */
    final class Serializer {
        private Serializer() {}

        /** fromJson: a JSON text component (a string, {"text"} or {"translate"}, or a list of them) back as a component. */
        public static MutableComponent m_130701_(String json) {
            return of(com.google.gson.JsonParser.parseString(json));
        }

        private static MutableComponent of(com.google.gson.JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = m_237113_("");
                for (com.google.gson.JsonElement part : e.getAsJsonArray()) out.m_7220_(of(part));
                return out;
            }
            com.google.gson.JsonObject o = e.getAsJsonObject();
            MutableComponent out = o.has("translate") ? m_237115_(o.get("translate").getAsString())
                    : m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            if (o.has("extra")) for (com.google.gson.JsonElement part : o.getAsJsonArray("extra")) out.m_7220_(of(part));
            return out;
        }

        /** toJson: the component's text as a JSON text component. */
        public static String m_130703_(Component component) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("text", component.getString());
            return o.toString();
        }
    }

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

    /** getVisualOrderText */
    default net.minecraft.util.FormattedCharSequence m_7532_() {
        String text = getString();
        return () -> text;
    }

    /** getSiblings */
    List<Component> m_7360_();

    /** getStyle */
    Style m_7383_();
}
