/* Stand-in for MineColonies' IServerWorkOrder: a build order a colony keeps. */
package com.minecolonies.api.colony.workorders;

import net.minecraft.core.BlockPos;

public interface IServerWorkOrder {
    int getID();

    BlockPos getLocation();

    WorkOrderType getWorkOrderType();

    void setID(int id);
}
