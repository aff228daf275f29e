/* Stand-in for Minecraft's ComponentContents (1.20.1): what a component says, literal or translatable. */
package net.minecraft.network.chat;

public interface ComponentContents {
}
