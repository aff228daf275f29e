/* Stand-in for Minecraft's BrewingStandBlockEntity (1.20.1, SRG names): a brewing stand's block entity; here only the type, which the villagers' land mixin names. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    protected BrewingStandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** Forge: the capability on a side. */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability,
                                                                       net.minecraft.core.Direction side) {
        return super.getCapability(capability, side);
    }
}
