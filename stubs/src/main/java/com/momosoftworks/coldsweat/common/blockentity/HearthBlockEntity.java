/* Stand-in for Cold Sweat's hearth block entity: its hot and cold fuel, loaded and saved as HotFuel and ColdFuel. */
package com.momosoftworks.coldsweat.common.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Cold Sweat's hearth, this has no inventory or tick; its fuel changes only on load.
 */
public class HearthBlockEntity extends BlockEntity {
    private static final BlockEntityType<HearthBlockEntity> TYPE = new BlockEntityType<>(HearthBlockEntity::new, java.util.Set.of());

    private int coldFuel;
    private int hotFuel;

    public HearthBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    /** load */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        coldFuel = tag.m_128451_("ColdFuel");
        hotFuel = tag.m_128451_("HotFuel");
    }

    /** saveAdditional */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("ColdFuel", coldFuel);
        tag.m_128405_("HotFuel", hotFuel);
    }
}
