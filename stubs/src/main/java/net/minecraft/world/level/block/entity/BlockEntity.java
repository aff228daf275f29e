/* Stand-in for Minecraft's BlockEntity (1.20.1, SRG names): the data a block keeps at its place; Forge's capabilities are asked of it. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState state;
    private final BlockEntityType<?> type;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.state = state;
    }

    /** Forge: the capability of this kind the block entity offers; none unless a subclass says so. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return LazyOptional.empty(); }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState */
    public BlockState m_58900_() { return state; }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }
}
