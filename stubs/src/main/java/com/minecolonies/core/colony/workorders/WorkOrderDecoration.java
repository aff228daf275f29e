/* Stand-in for MineColonies' WorkOrderDecoration: an order to build a decoration blueprint at a place. */
package com.minecolonies.core.colony.workorders;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.minecolonies.api.colony.workorders.WorkOrderType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class WorkOrderDecoration extends AbstractWorkOrder {
    private Blueprint blueprint;
    public final boolean mirror;
    public final String name;
    public final String pack;
    public final String path;
    public final int rotation;

    public WorkOrderDecoration(WorkOrderType type, String pack, String path, String name, BlockPos location, int rotation,
                               boolean mirror, int level) {
        super(type, location, level);
        this.pack = pack;
        this.path = path;
        this.name = name;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    public static WorkOrderDecoration create(WorkOrderType type, String pack, String path, String name, BlockPos location,
                                             int rotation, boolean mirror, int level) {
        return new WorkOrderDecoration(type, pack, path, name, location, rotation, mirror, level);
    }

    public Blueprint getBlueprint() { return blueprint; }

    public void setBlueprint(Blueprint blueprint, Level level) { this.blueprint = blueprint; }
}
