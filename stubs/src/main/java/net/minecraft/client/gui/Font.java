/* Stand-in for Minecraft's Font (1.20.1, SRG names): measures text as 6 pixels a character and splits it into lines; draws nothing. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.Component;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(text) */
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    /** width(string) */
    public int m_92895_(String text) { return text == null ? 0 : text.length() * 6; }

    /** split: words wrapped to the width. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && m_92895_(line + " " + word) > width) {
                out.add(FormattedCharSequence.of(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        out.add(FormattedCharSequence.of(line.toString()));
        return out;
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

    /** plainSubstrByWidth: the longest start of the text no wider than the width */
    public String m_92834_(String text, int width) { return text.substring(0, Math.max(0, Math.min(text.length(), width / 6))); }
}
