/*
 * Rolls each night tick for every player in the level whose stain is at least the configured
 * threshold, who is not a spectator, and who stands under open sky. A player is skipped while
 * still within four minutes of their last sighting. On a successful roll, appear looks for up to
 * six spots ahead of the player, spawns a BlackDog there facing them, hands it the player through
 * watch, and only then records the sighting time.
 */
package xyz.fennerix.auren.folc;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * <b>The roads that should stay quiet.</b> At night, a player under open sky
 * whose stain reaches {@link AurenConfig#folcDogStain()} may be found by the
 * Black Dog, which then watches them from a distance for a while.
 */
public final class BlackDogs {

    private BlackDogs() {}

    /**
     * Keyed by the player object and held weakly, so an entry goes away once that ServerPlayer is
     * no longer referenced. Values are level game times.
     */
    private static final Map<ServerPlayer, Long> lastSeen = new WeakHashMap<>();

    /**
     * Roll for every stained player. The chance grows with the stain, up to five times the base,
     * and each player has a cooldown after a sighting.
     */
    static void tick(ServerLevel level) {
        if (!Folc.isNight(level)) return;
        for (ServerPlayer sp : level.m_6907_()) {
            double dread = Aedre.stainOf(sp);
            if (dread < AurenConfig.folcDogStain()) continue;       // not stained enough
            if (sp.m_5833_()) continue;                        // spectators are skipped
            if (!level.m_45527_(sp.m_20183_())) continue;   // only under open sky
            Long last = lastSeen.get(sp);
            // 20 ticks times 240 seconds gives 4800 ticks, measured against the level's game time.
            if (last != null && level.m_46467_() - last < 20L * 240) continue; // four-minute cooldown
            // base chance 1 in 120, up to 5x for heavier stains.
            double chance = (1.0 / 120.0) * Math.min(5.0, dread / AurenConfig.folcDogStain());
            if (level.f_46441_.m_188500_() < chance) appear(level, sp);
        }
    }

    /** Set it down some way ahead of the player. Returns true if it came. */
    public static boolean appear(ServerLevel level, ServerPlayer sp) {
        Vec3 look = sp.m_20154_();
        // The look vector is flattened to a horizontal unit direction. When looking almost
        // straight up or down, it falls back to +x.
        double hx = Math.hypot(look.f_82479_, look.f_82481_);
        double fx = hx < 0.01 ? 1 : look.f_82479_ / hx, fz = hx < 0.01 ? 0 : look.f_82481_ / hx;
        for (int tries = 0; tries < 6; tries++) {
            // 22 to 35 blocks ahead, plus a sideways shift of -6 to 6 along the perpendicular
            // (-fz, fx).
            double dist = 22 + level.f_46441_.m_188503_(14);
            double side = (level.f_46441_.m_188500_() - 0.5) * 12;
            BlockPos at = BlockPos.m_274561_(sp.m_20185_() + fx * dist - fz * side, 0,
                    sp.m_20189_() + fz * dist + fx * side);
            if (!level.m_46805_(at)) continue; // chunk not loaded
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
            // The ground must be within 12 blocks of the player's height.
            if (Math.abs(ground.m_123342_() - sp.m_20186_()) > 12) continue; // no cliffs
            // The block under the spawn spot must hold no fluid, so the dog never stands on water.
            if (!level.m_6425_(ground.m_7495_()).m_76178_()) continue;
            // If creation fails, the method returns without setting the cooldown.
            BlackDog dog = (BlackDog) WedeRegistry.BLACK_DOG.get().m_20615_(level);
            if (dog == null) return false;
            dog.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                    sp.m_146908_() + 180f, 0f); // facing the player
            dog.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
            // 20 × (60 to 119) gives 1200 to 2380 ticks.
            dog.watch(sp, 20 * (60 + level.f_46441_.m_188503_(60))); // one to two minutes
            level.m_7967_(dog);
            // The cooldown starts only on a successful spawn. If all six tries fail, the player
            // can roll again on the next tick.
            lastSeen.put(sp, level.m_46467_());
            return true;
        }
        return false;
    }

}
