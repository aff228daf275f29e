/* Stand-in for Minecraft's LiteralContents (1.20.1): plain text. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {}
