/* Stand-in for MineColonies' IRegisteredStructureManager: a colony's buildings by hut position. */
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IRegisteredStructureManager {
    IBuilding addNewBuilding(AbstractTileEntityColonyBuilding tile, Level level);

    IBuilding getBuilding(BlockPos pos);

    Map<BlockPos, IBuilding> getBuildings();
}
