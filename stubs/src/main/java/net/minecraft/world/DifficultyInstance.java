/* Stand-in for Minecraft's DifficultyInstance (1.20.1): the local difficulty at a place; the stand-in's is always normal. */
package net.minecraft.world;

public class DifficultyInstance {
}
