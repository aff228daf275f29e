/* Stand-in for MineColonies' WorkOrderBuilding: an order to build, raise or take down a colony building. */
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.WorkOrderType;

import net.minecraft.core.BlockPos;

public class WorkOrderBuilding extends AbstractWorkOrder {
    public WorkOrderBuilding(WorkOrderType type, BlockPos location, int targetLevel) { super(type, location, targetLevel); }

    /** BUILD and UPGRADE aim one level above the building's; REMOVE at none. */
    public static WorkOrderBuilding create(WorkOrderType type, IBuilding building) {
        int target = type == WorkOrderType.REMOVE ? 0
                : type == WorkOrderType.REPAIR ? building.getBuildingLevel() : building.getBuildingLevel() + 1;
        return new WorkOrderBuilding(type, building.getPosition(), target);
    }

    /** A builder may take the order while its hut stands at least at the target level, or it is its own hut. */
    public boolean canBuildIgnoringDistance(IBuilding builder, BlockPos at, int builderLevel) {
        return builderLevel >= targetLevel || builder.getPosition().equals(location);
    }

    /** Valid while the building still stands in the colony and the target is within its reach. */
    public boolean isValid(IColony colony) {
        IBuilding b = colony.getServerBuildingManager().getBuilding(location);
        return b != null && targetLevel <= b.getMaxBuildingLevel();
    }
}
