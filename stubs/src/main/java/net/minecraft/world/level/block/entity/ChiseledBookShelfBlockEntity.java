/* Stand-in for Minecraft's ChiseledBookShelfBlockEntity (1.20.1, SRG names): a chiseled bookshelf's block entity; here only the type, which the villagers' land mixin names. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChiseledBookShelfBlockEntity extends BlockEntity {
    public ChiseledBookShelfBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    /** Forge: the capability on a side. */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability,
                                                                       net.minecraft.core.Direction side) {
        return super.getCapability(capability, side);
    }
}
