/* Stand-in for Create's BlockMovementChecks (the villagers mixin targets it): whether a contraption may move a block; here every block may. */
package com.simibubi.create.api.contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMovementChecks {
    public static boolean isMovementAllowed(BlockState state, Level level, BlockPos pos) {
        return true;
    }
}
