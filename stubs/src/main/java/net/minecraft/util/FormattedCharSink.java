/* Stand-in for Minecraft's FormattedCharSink (1.20.1, SRG names): takes a text's characters one by one, with their style. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept: false stops the walk */
    boolean m_6411_(int index, Style style, int codePoint);
}
