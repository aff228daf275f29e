/* Stand-in for MineColonies' IColonyManager: every colony, found by level, position, id or owner. */
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.ColonyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() { return ColonyManager.INSTANCE; }

    IColony createColony(Level level, BlockPos pos, Player founder, String name, String pack);

    List<IColony> getAllColonies();

    IBuilding getBuilding(Level level, BlockPos pos);

    List<IColony> getColonies(Level level);

    IColony getColonyByDimension(int id, ResourceKey<Level> dimension);

    IColony getColonyByPosFromWorld(Level level, BlockPos pos);

    IColony getIColony(Level level, BlockPos pos);

    IColony getIColonyByOwner(Level level, Player owner);

    int getMinimumDistanceBetweenTownHalls();
}
