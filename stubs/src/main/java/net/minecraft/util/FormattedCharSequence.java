/* Stand-in for Minecraft's FormattedCharSequence (1.20.1): one laid-out line of text. */
package net.minecraft.util;

public interface FormattedCharSequence {
    /** A line holding the plain text. */
    static FormattedCharSequence of(String text) {
        return new FormattedCharSequence() {
            @Override
            public String text() { return text; }

            @Override
            public String toString() { return text; }
        };
    }

    /** The plain text of the line. */
    String text();

    /** accept: each character to the sink, in order, until it answers false */
    default boolean m_13731_(FormattedCharSink sink) {
        String t = text();
        for (int i = 0, n = 0; i < t.length(); n++) {
            int cp = t.codePointAt(i);
            if (!sink.m_6411_(n, net.minecraft.network.chat.Style.f_131099_, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
