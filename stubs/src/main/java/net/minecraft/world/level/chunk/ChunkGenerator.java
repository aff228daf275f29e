/* Stand-in for Minecraft's ChunkGenerator (1.20.1): what a level's untouched blocks are (the host's worlds are flat layers). */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkGenerator {
    /** The block at height y in every untouched column. */
    public abstract BlockState baseState(int y);
}
