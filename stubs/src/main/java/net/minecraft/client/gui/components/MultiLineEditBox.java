/* Stand-in for Minecraft's MultiLineEditBox (1.20.1, SRG names): a text area with a character limit and a listener told of each change. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private int limit = Integer.MAX_VALUE;
    private Consumer<String> listener;
    private final Component placeholder;
    private String value = "";

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.placeholder = placeholder;
    }

    /** tick */
    public void m_239213_() {}

    /** getValue */
    public String m_239249_() { return value; }

    /** setValueListener */
    public void m_239273_(Consumer<String> listener) { this.listener = listener; }

    /** setCharacterLimit */
    public void m_239313_(int limit) { this.limit = limit; }

    /** setValue: cut to the limit; the listener hears of it */
    public void m_240159_(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
        if (listener != null) listener.accept(value);
    }
}
