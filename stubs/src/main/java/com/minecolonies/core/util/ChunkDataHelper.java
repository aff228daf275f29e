/* Stand-in for MineColonies' ChunkDataHelper: claims (or gives up) chunks around a place for a colony. */
package com.minecolonies.core.util;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ChunkDataHelper {
    private ChunkDataHelper() {}

    public static void staticClaimInRange(int colonyId, boolean add, BlockPos center, int range, Level level, boolean force) {
        for (Colony c : ColonyManager.INSTANCE.colonies) if (c.getID() == colonyId && c.getWorld() == level) c.claim(center, range, add);
    }
}
