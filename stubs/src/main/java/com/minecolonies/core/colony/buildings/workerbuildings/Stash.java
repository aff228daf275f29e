/* Stand-in for MineColonies' Stash: the stash building. */
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class Stash extends AbstractBuilding {
    public Stash(Colony colony, BlockPos pos) { super(colony, pos); }

    public String getSchematicName() { return "stash"; }
}
