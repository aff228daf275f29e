/* Stand-in for Minecraft's UseOnContext (1.20.1, SRG names): using an item on a block. */
package net.minecraft.world.item.context;

public class UseOnContext {
}
