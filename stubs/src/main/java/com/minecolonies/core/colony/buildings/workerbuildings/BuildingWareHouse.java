/* Stand-in for MineColonies' BuildingWareHouse: the warehouse building. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingWareHouse extends AbstractBuilding {
    public BuildingWareHouse(Colony colony, BlockPos pos) { super(colony, pos); }

    public String getSchematicName() { return "warehouse"; }
}
