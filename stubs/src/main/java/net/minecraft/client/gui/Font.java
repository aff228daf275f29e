/* Stand-in for Minecraft's Font (1.20.1, SRG names): text measured at six pixels a character, and wrapped at word breaks. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

    /** plainSubstrByWidth: the longest start of the text no wider than the width */
    public String m_92834_(String text, int width) { return text.substring(0, Math.max(0, Math.min(text.length(), width / 6))); }

    /** width(FormattedText) */
    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** width(String) */
    public int m_92895_(String text) { return text.length() * 6; }

    /** split: the text in lines no wider than the width. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && m_92895_(line + " " + word) > width) {
                String done = line.toString();
                out.add(() -> done);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        String last = line.toString();
        out.add(() -> last);
        return out;
    }
}
