/* Stand-in for Minecraft's Inventory (1.20.1, SRG names): a player's inventory: 36 main slots, armour and offhand. */
package net.minecraft.world.entity.player;

public class Inventory {
}
