/* Stand-in for MineColonies' BuildingTownHall: the townhall building. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingTownHall extends AbstractBuilding {
    public BuildingTownHall(Colony colony, BlockPos pos) { super(colony, pos); }

    public String getSchematicName() { return "townhall"; }
}
