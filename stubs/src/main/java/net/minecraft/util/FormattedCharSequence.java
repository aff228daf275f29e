/* Stand-in for Minecraft's FormattedCharSequence (1.20.1): one laid-out line of text. */
package net.minecraft.util;

public interface FormattedCharSequence {
    /** A line holding the plain text. */
    static FormattedCharSequence of(String text) {
        return new FormattedCharSequence() {
            @Override
            public String toString() { return text; }
        };
    }
}
