/* Stand-in for MineColonies' ILocation: a position in a dimension. */
package com.minecolonies.api.colony.requestsystem.location;

import net.minecraft.core.BlockPos;

public interface ILocation {
    BlockPos getInDimensionLocation();
}
