/*
 * Forwards temporary block placement, ticking and clearing to the shared ShowTemp subsystem, and
 * adds one restore hook for ring blocks.
 */
package xyz.fennerix.wending;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import xyz.fennerix.auren.show.ShowTemp;

/** Facade over the shared Auren temporary-block subsystem. */
public final class TempBlocks {
    public static void init() {
        // Before a temporary block is restored, a ring block entity at that spot is cancelled and
        // its inventory spilled into the world, so its items drop as the block reverts.
        ShowTemp.beforeRestore((level, pos) -> {
            BlockEntity found = level.m_7702_(pos);
            if (found instanceof RingEntity ring) {
                ring.cancel(); Containers.m_19002_(level, pos, ring.inventory);
            }
        });
    }
    public static boolean place(ServerLevel level, BlockPos pos, BlockState state, int seconds, String owner) {
        return ShowTemp.place(level, pos, state, seconds, owner);
    }
    public static void tick(MinecraftServer server, boolean all) {
        ShowTemp.tick(server, all);
    }
    public static void clearOwner(MinecraftServer server, String owner) {
        ShowTemp.clearOwner(server, owner);
    }
    private TempBlocks() {}
}
