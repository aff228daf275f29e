/* Stand-in for Minecraft's LightLayer (1.20.1): sky light or block light. */
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
