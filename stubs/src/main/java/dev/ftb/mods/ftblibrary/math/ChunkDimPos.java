/* Stand-in for FTB Library's ChunkDimPos: a chunk column in one dimension. */
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
    public ChunkDimPos(Level level, BlockPos pos) {
        this(level.m_46472_(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
