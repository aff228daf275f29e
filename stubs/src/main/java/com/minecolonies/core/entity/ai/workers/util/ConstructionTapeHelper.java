/* Stand-in for MineColonies' ConstructionTapeHelper: marks a building site; the tape is only for the eye, so nothing is placed here. */
package com.minecolonies.core.entity.ai.workers.util;

import com.minecolonies.api.colony.IColony;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public final class ConstructionTapeHelper {
    private ConstructionTapeHelper() {}

    public static void placeConstructionTape(Tuple<BlockPos, BlockPos> corners, IColony colony) {}
}
