/* Stand-in for MineColonies' AbstractWorkOrder: a build order's id, kind, place, target level and the builder that claimed it. */
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;

import net.minecraft.core.BlockPos;

public abstract class AbstractWorkOrder implements IServerWorkOrder {
    private BlockPos claimedBy;
    private int id;
    protected final BlockPos location;
    protected final int targetLevel;
    protected final WorkOrderType type;

    protected AbstractWorkOrder(WorkOrderType type, BlockPos location, int targetLevel) {
        this.type = type;
        this.location = location;
        this.targetLevel = targetLevel;
    }

    public BlockPos getClaimedBy() { return claimedBy; }

    public int getID() { return id; }

    public BlockPos getLocation() { return location; }

    public int getTargetLevel() { return targetLevel; }

    public WorkOrderType getWorkOrderType() { return type; }

    public void setClaimedBy(BlockPos builder) { claimedBy = builder; }

    public void setID(int id) { this.id = id; }
}
