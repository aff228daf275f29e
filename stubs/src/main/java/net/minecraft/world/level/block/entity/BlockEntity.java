/* Stand-in for Minecraft's BlockEntity (1.20.1, SRG names): data kept with a block at a position, saved to NBT, with Forge's persistent data. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private boolean changed;
    private final CompoundTag persistent = new CompoundTag();
    private boolean remove;
    private BlockState state;
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.state = state;
    }

    /** Forge: the capability on no particular side. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability) {
        return getCapability(capability, null);
    }

    /** Forge: the capability on a side, if the block entity offers it. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability,
                                                                       net.minecraft.core.Direction side) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    /** Forge's persistent data, saved with the block entity under ForgeData. */
    public CompoundTag getPersistentData() { return persistent; }

    /** Whether setChanged was called since the last save. */
    public boolean isChanged() { return changed; }

    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }

    /** load */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) {
            for (String k : tag.m_128469_("ForgeData").m_128431_()) persistent.m_128365_(k, tag.m_128469_("ForgeData").m_128423_(k).m_6426_());
        }
    }

    /** setBlockState */
    public void m_155250_(BlockState state) { this.state = state; }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
        if (!persistent.m_128431_().isEmpty()) tag.m_128365_("ForgeData", persistent.m_6426_());
    }

    /** saveWithFullMetadata: the data with the position (x, y, z). */
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** saveWithoutMetadata */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        changed = false;
        return tag;
    }

    /** getUpdatePacket: none unless the block entity says. */
    public net.minecraft.network.protocol.Packet<?> m_58483_() { return null; }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }

    /** getLevel */
    public Level m_58904_() { return f_58857_; }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState */
    public BlockState m_58900_() { return state; }

    /** isRemoved */
    public boolean m_58901_() { return remove; }

    /** getUpdateTag: what a client is sent of the block entity (nothing, unless it says more). */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** setChanged */
    public void m_6596_() { changed = true; }

    /** setRemoved */
    public void m_7651_() { remove = true; }
}
