/* Stand-in for Minecraft's FormattedCharSequence (1.20.1, SRG names): text laid out for drawing. */
package net.minecraft.util;

public interface FormattedCharSequence {
}
