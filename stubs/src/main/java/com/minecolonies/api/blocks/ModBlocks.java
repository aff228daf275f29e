/* Stand-in for MineColonies' ModBlocks: the hut blocks the steward places itself. */
package com.minecolonies.api.blocks;

import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;
import com.minecolonies.core.colony.buildings.workerbuildings.Stash;

public final class ModBlocks {
    public static final AbstractBlockHut<?> blockHutTownHall = new AbstractBlockHut<>(BuildingTownHall::new);
    public static final AbstractBlockHut<?> blockStash = new AbstractBlockHut<>(Stash::new);

    private ModBlocks() {}
}
