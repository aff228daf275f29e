/*
 * Decides whether a position lies inside a rowan ward, and uses that to refuse natural monster
 * spawns during storms. onSpawnCheck filters the spawn event cheaply. warded then walks every
 * sprig recorded in FolcData and asks good whether that sprig currently qualifies. good stores
 * each sprig's result with the level time it was taken in checked, so the door and iron scans run
 * at most once per 200 counts per sprig.
 */
package xyz.fennerix.auren.folc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * Rowan wards. A rowan sprig standing over a door with iron by it wards everything
 * within {@value #REACH} blocks: no hostile mob spawns there naturally while a storm
 * is on.
 * <p>
 * A sprig whose door is gone, or has no iron by it, wards nothing.
 */
public final class Wards {
    private Wards() {}

    /** How far a sprig's ward reaches. */
    public static final int REACH = 12;

    /**
     * Maps a sprig position to {time of last test, 1 if it warded else 0}; entries are overwritten
     * on re-test and never removed here.
     */
    private static final Map<BlockPos, long[]> checked = new HashMap<>();

    /** Is {@code pos} warded by any good sprig near it? Cached per sprig. */
    public static boolean warded(ServerLevel level, BlockPos pos) {
        if (!AurenConfig.folcWards()) return false;
        FolcData data = FolcData.get(level.m_7654_());
        for (BlockPos sprig : data.sprigs) {
            // The distance check comes first, so good, with its cache lookup or block scan, runs
            // only for sprigs within REACH.
            if (sprig.m_123314_(pos, REACH) && good(level, sprig)) return true;
        }
        return false;
    }

    /**
     * Does this sprig ward? It must still be a sprig, standing one to three blocks
     * above a door that has iron by it. Held a while then re-tested, so the check
     * is not a scan every time.
     */
    private static boolean good(ServerLevel level, BlockPos sprig) {
        long now = level.m_46467_();
        long[] last = checked.get(sprig);
        // Example: a sprig tested at 1000 and found good returns the held answer for a call at
        // 1150, while a call at 1200 rescans, since 1200 - 1000 is not below 200.
        if (last != null && now - last[0] < 200) return last[1] == 1;

        boolean ok = false;
        if (level.m_46805_(sprig) && level.m_8055_(sprig).m_60713_(WedeRegistry.ROWAN_SPRIG.get())) {
            scan:
            for (int dy = 1; dy <= 3; dy++) {
                for (BlockPos p : BlockPos.m_121940_(
                        sprig.m_7918_(-1, -dy, -1), sprig.m_7918_(1, -dy, 1))) {
                    if (level.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                            && iron(level, p)) { ok = true; break scan; }
                }
            }
        }
        // A failed test is stored too, so a broken sprig is not rescanned for another 200 counts.
        checked.put(sprig.m_7949_(), new long[]{now, ok ? 1 : 0});
        return ok;
    }

    private static boolean iron(ServerLevel level, BlockPos door) {
        // The box runs from two below and beside the door to one above it, 5 by 4 by 5, so 100
        // blocks; any of the six listed blocks counts as iron.
        for (BlockPos p : BlockPos.m_121940_(door.m_7918_(-2,-2,-2), door.m_7918_(2,1,2))) {
            Block b = level.m_8055_(p).m_60734_();
            if (b == Blocks.f_50183_ || b == Blocks.f_50166_
                    || b == Blocks.f_50376_ || b == Blocks.f_50075_
                    || b == Blocks.f_50184_ || b == Blocks.f_50327_) return true;
        }
        return false;
    }

    /** Deny natural monster spawns inside a ward. */
    public static void onSpawnCheck(net.minecraftforge.event.entity.living.MobSpawnEvent.PositionCheck e) {
        if (!AurenConfig.folcWards()) return;
        if (e.getSpawnType() != net.minecraft.world.entity.MobSpawnType.NATURAL) return;
        if (e.getEntity().m_6095_().m_20674_() != net.minecraft.world.entity.MobCategory.MONSTER) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = e.getEntity().m_20183_();
        // No sprigs anywhere: nothing can be warded.
        if (FolcData.get(level.m_7654_()).sprigs.isEmpty()) return;
        // Only while a storm is on at this spot.
        if (Folc.stormAt(level, pos.m_123341_(), pos.m_123343_()) == 0) return;
        // Only DENY is ever set; a spawn outside every ward leaves the event result untouched.
        if (warded(level, pos)) e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }
}
