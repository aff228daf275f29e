/* Stand-in for MineColonies' AbstractBlockHut: a hut block; its block entity ties it to the building it makes in a colony. */
package com.minecolonies.api.blocks;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Concrete here, taking its building maker in the constructor; MineColonies' own hut class is
 * abstract, and its huts get their building from their BuildingEntry.
 */
public class AbstractBlockHut<B extends AbstractBlockHut<B>> extends Block implements EntityBlock {
    private final BiFunction<Colony, BlockPos, AbstractBuilding> building;

    public AbstractBlockHut(BiFunction<Colony, BlockPos, AbstractBuilding> building) {
        super(BlockBehaviour.Properties.m_284310_());
        this.building = building;
    }

    /** newBlockEntity */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new AbstractTileEntityColonyBuilding(pos, state) {}; }

    public AbstractBuilding makeBuilding(Colony colony, BlockPos pos) { return building.apply(colony, pos); }

    /** Placed with the build tool: the colony there takes the hut on, with its pack and blueprint. */
    public void onBlockPlacedByBuildTool(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack,
                                         boolean mirror, String pack, String path) {
        IColony colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, pos);
        if (colony == null || !(level.m_7702_(pos) instanceof AbstractTileEntityColonyBuilding tile)) return;
        var b = colony.getServerBuildingManager().addNewBuilding(tile, level);
        if (b == null) return;
        b.setStructurePack(pack);
        b.setBlueprintPath(path);
        b.setIsMirrored(mirror);
    }
}
