/* Stand-in for Minecraft's LevelAccessor (1.20.1, SRG names): reads and writes blocks, with a random source. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** getRandom */
    RandomSource m_213780_();

    /** setBlock */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
