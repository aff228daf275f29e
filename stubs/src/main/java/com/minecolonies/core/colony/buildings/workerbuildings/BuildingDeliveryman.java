/* Stand-in for MineColonies' BuildingDeliveryman: the courier hut, with its courier module. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.DeliverymanAssignmentModule;

import net.minecraft.core.BlockPos;

public class BuildingDeliveryman extends AbstractBuilding {
    public BuildingDeliveryman(Colony colony, BlockPos pos) {
        super(colony, pos);
        addModule(BuildingModules.COURIER_WORK);
        ((DeliverymanAssignmentModule) getModule(BuildingModules.COURIER_WORK)).setBuilding(this);
    }

    public String getSchematicName() { return "deliveryman"; }
}
