/* Stand-in for Minecraft's Font (1.20.1, SRG names): text measured at six pixels a character, and wrapped at word breaks. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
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
