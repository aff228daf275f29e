/* Stand-in for Minecraft's Rarity (1.20.1): how rare an item is, which colours its name. */
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
