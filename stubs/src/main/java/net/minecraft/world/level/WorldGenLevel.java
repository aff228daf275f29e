/* Stand-in for Minecraft's WorldGenLevel (1.20.1): the level a feature writes into. */
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {}
