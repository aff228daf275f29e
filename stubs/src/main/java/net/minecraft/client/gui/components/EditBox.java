/* Stand-in for Minecraft's EditBox (1.20.1, SRG names): a one-line text box with a length cap, a hint and a responder told of each change. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private boolean bordered = true;
    private Component hint;
    private int maxLength = 32;
    private Consumer<String> responder;
    private int textColor = 0xE0E0E0;
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    /** setValue: cut to the cap; the responder hears of a change */
    public void m_94144_(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) responder.accept(value);
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** getValue */
    public String m_94155_() { return value; }

    /** insertText: typed at the end */
    public void m_94164_(String text) { m_94144_(value + text); }

    /** setBordered */
    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value);
    }

    /** setTextColor */
    public void m_94202_(int colour) { textColor = colour; }

    /** tick */
    public void m_94120_() {}

    /** setHint */
    public void m_257771_(Component hint) { this.hint = hint; }
}
