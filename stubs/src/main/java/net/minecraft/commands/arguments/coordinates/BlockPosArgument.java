/* Stand-in for Minecraft's BlockPosArgument (1.20.1, SRG names): the block position argument. */
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
