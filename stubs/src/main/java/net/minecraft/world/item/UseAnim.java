/* Stand-in for Minecraft's UseAnim (1.20.1, SRG names): how an item is held while used. */
package net.minecraft.world.item;

public enum UseAnim {
}
