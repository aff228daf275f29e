/* Stand-in for Minecraft's FormattedCharSequence: a line of text ready to draw. */
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The plain text of the line. */
    String text();
}
