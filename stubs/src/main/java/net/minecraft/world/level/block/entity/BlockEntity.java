/* Stand-in for Minecraft's BlockEntity (1.20.1, SRG names): the data a block keeps in the world, at its place, with its state and level; Forge's capabilities (none unless a block entity offers one). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    /** blockState */
    protected BlockState f_58856_;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private final BlockEntityType<?> type;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.f_58856_ = state;
    }

    /** Forge: the capability on no particular side. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return getCapability(capability, null); }

    /** Forge: the capability on a side, if the block entity offers it. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) { return LazyOptional.empty(); }

    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }

    /** setBlockState */
    public void m_155250_(BlockState state) { f_58856_ = state; }

    /** saveAdditional: the block entity's own data. */
    protected void m_183515_(CompoundTag tag) {}

    /** saveWithoutMetadata */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState */
    public BlockState m_58900_() { return f_58856_; }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }

    /** getLevel */
    public Level m_58904_() { return f_58857_; }

    /** setChanged */
    public void m_6596_() {}
}
