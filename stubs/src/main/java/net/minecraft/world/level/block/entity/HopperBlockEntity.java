/* Stand-in for Minecraft's HopperBlockEntity (1.20.1, SRG names): a hopper's block entity; here its lookup of the container at a place. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class HopperBlockEntity extends BaseContainerBlockEntity {
    protected HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** getContainerAt: the block entity there, if it is a container. */
    public static Container m_59347_(Level level, double x, double y, double z) {
        return level.m_7702_(BlockPos.m_274561_(x, y, z)) instanceof Container c ? c : null;
    }
}
