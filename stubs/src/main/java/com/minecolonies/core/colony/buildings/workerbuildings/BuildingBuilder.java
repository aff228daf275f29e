/* Stand-in for MineColonies' BuildingBuilder: the builder building. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingBuilder extends AbstractBuilding {
    public BuildingBuilder(Colony colony, BlockPos pos) { super(colony, pos); }

    public String getSchematicName() { return "builder"; }
}
