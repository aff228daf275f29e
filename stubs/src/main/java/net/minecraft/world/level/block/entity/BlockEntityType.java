/* Stand-in for Minecraft's BlockEntityType (1.20.1, SRG names): makes the block entity of a kind of block. */
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BiFunction<BlockPos, BlockState, T> factory;

    public BlockEntityType(BiFunction<BlockPos, BlockState, T> factory) { this.factory = factory; }

    /** create */
    public T m_155264_(BlockPos pos, BlockState state) { return factory.apply(pos, state); }
}
