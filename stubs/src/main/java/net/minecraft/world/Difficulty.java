/* Stand-in for Minecraft's Difficulty (1.20.1): the game's difficulty. */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
