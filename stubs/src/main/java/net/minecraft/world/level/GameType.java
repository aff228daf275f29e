/* Stand-in for Minecraft's GameType (1.20.1): a player's game mode. */
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
