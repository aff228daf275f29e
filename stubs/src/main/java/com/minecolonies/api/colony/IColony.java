/* Stand-in for MineColonies' IColony: a colony's id, name, place, owners and managers. */
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.IColonyPackageManager;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.core.colony.workorders.WorkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    BlockPos getCenter();

    ICitizenManager getCitizenManager();

    ResourceKey<Level> getDimension();

    int getID();

    String getName();

    IColonyPackageManager getPackageManager();

    IPermissions getPermissions();

    IRequestManager getRequestManager();

    IRegisteredStructureManager getServerBuildingManager();

    WorkManager getWorkManager();

    Level getWorld();

    boolean isCoordInColony(Level level, BlockPos pos);
}
