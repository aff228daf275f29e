/* Stand-in for Minecraft's Rarity (1.20.1): how rare an item reads. */
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
