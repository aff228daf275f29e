/* Stand-in for MineColonies' BuildingCook: the restaurant, with its menu module. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;

import net.minecraft.core.BlockPos;

public class BuildingCook extends AbstractBuilding {
    public BuildingCook(Colony colony, BlockPos pos) {
        super(colony, pos);
        addModule(BuildingModules.RESTAURANT_MENU);
    }

    public String getSchematicName() { return "cook"; }
}
