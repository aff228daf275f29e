/* Stand-in for Minecraft's LevelChunk (1.20.1, SRG names): a view of one 16 by 16 column of a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getHeight(type, x, z): x and z within the chunk; the y of the topmost block that counts. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15)) - 1;
    }

    /** getBlockEntities: those the level holds in this chunk, by position. */
    public java.util.Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() {
        java.util.Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> out = new java.util.LinkedHashMap<>();
        level.blockEntitiesIn(pos.f_45578_, pos.f_45579_).forEach(be -> out.put(be.m_58899_(), be));
        return out;
    }

    /** getPos */
    public ChunkPos m_7697_() { return pos; }

    /** getBlockState */
    public BlockState m_8055_(BlockPos at) { return level.m_8055_(at); }
}
