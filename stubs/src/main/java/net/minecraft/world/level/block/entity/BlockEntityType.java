/* Stand-in for Minecraft's BlockEntityType (1.20.1, SRG names): makes a block entity for the blocks it is valid on. */
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final Set<Block> blocks;
    private final BlockEntitySupplier<? extends T> factory;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    /** create */
    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }

    /** isValid */
    public boolean m_155262_(BlockState state) { return blocks.contains(state.m_60734_()); }

    /** Builds a type from a factory and its blocks. */
    public static final class Builder<T extends BlockEntity> {
        private final Set<Block> blocks;
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> blocks) {
            this.factory = factory;
            this.blocks = blocks;
        }

        /** of */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /** build: the data-fixer type is not used. */
        public BlockEntityType<T> m_58966_(Object dataType) { return new BlockEntityType<>(factory, blocks); }
    }

    /** Makes a block entity at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create */
        T m_155267_(BlockPos pos, BlockState state);
    }
}
