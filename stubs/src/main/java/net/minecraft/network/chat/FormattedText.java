/* Stand-in for Minecraft's FormattedText (1.20.1): text that can be laid out. */
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text. */
    String getString();
}
