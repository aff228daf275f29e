/*
 * Builds a chamber shell around a given centre for the chamber place command. One pass writes
 * wake-stone on the outer faces and air inside, and then lanterns and the sealed Wake-door are
 * written over that result. The order of these steps matters, because the first pass would
 * overwrite the others.
 */
package xyz.fennerix.underwake;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The chambers' shells: hollow 11x11x7 boxes of wake-stone with a lantern in
 * each inner corner on the floor and a Wake-door carrying the chamber's seal
 * in the centre of the floor. Raised on command.
 */
final class Chambers {

    private Chambers() {}

    static void place(ServerLevel level, BlockPos centre, int seal) {
        BlockState wall = AurenUnderwake.WAKE_STONE.get().m_49966_();
        int half = 5; // outer radius: 11x11 footprint
        // y runs from -1 to 5, which is seven layers. With x and z from -5 to 5, the hollow inside
        // is 9 by 9 by 5, and whatever stood there before is replaced.
        for (BlockPos at : BlockPos.m_121940_(
            centre.m_7918_(-half, -1, -half), centre.m_7918_(half, 5, half))) {
            int dx = Math.abs(at.m_123341_() - centre.m_123341_());
            int dz = Math.abs(at.m_123343_() - centre.m_123343_());
            int dy = at.m_123342_() - centre.m_123342_();
            boolean shell = dx == half || dz == half || dy == -1 || dy == 5;
            level.m_46597_(at.m_7949_(), shell ? wall : Blocks.f_50016_.m_49966_());
        }
        // four lanterns on the floor, one in each corner
        for (int[] c : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            // Offsets of 4 are the innermost ring next to the walls at 5, on the first air layer
            // above the floor.
            level.m_46597_(centre.m_7918_(c[0], 0, c[1]),
                Blocks.f_50682_.m_49966_());
        }
        // the Wake-door in the floor centre, carrying the seal
        level.m_46597_(centre.m_7495_(),
            AurenUnderwake.WAKE_DOOR.get().m_49966_()
                .m_61124_(WakeDoorBlock.SEAL, seal));
    }
}
