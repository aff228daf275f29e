/*
 * Keeps an in-memory list of wisps, each tied to one player, and drives them from tick. Every 100
 * counts, tick records which players stand in fog and asks spawn for new wisps within per-player
 * caps. spawn places a wisp on a ring around the player and aims it at the nearest line or, for a
 * false wisp, at water found by bog. Every other count, tick steps each wisp toward its target,
 * eases its height toward a bobbing point above the ground, shows particles, and drops wisps that
 * have lost their player or grown too old, too distant, out of fog, or reached their water.
 * quietUntil holds back spawning per player, and the whole list is cleared whenever the lines are
 * inactive or there is neither night nor fog reported by hasFog.
 */
package xyz.fennerix.auren.folc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

import xyz.fennerix.auren.aedre.AedreStorms;
import xyz.fennerix.auren.aedre.Lines;

/**
 * Wisps. Lights that come at night or in fog while the lines are active. A true
 * wisp leads toward the nearest line and then on along it; a false one leads
 * toward water and winks out there. You learn which is which by following.
 * <p>
 * Purely cosmetic: it touches nothing and only shows particles.
 */
public final class Wisps {
    private Wisps() {}

    /** One wisp: position, target, who it is for, if it is honest, if it arrived. */
    private static final class Wisp {
        /**
         * Only x and z steer the wisp; y is set by the ground-following step in tick.
         */
        double x, y, z;
        double tx, tz; // where it heads
        boolean truthful;
        boolean arrived; // reached a line, now heading on along it
        /**
         * The now value at spawn, used for the 3600-count age limit.
         */
        int born;
        UUID forPlayer;
    }

    /**
     * One list for all players; entries leave only through the iterator in tick or through clear.
     */
    private static final List<Wisp> wisps = new ArrayList<>();

    /** How many wisps are out right now. */
    public static int count() { return wisps.size(); }

    /** A short account of what is out. */
    public static String describe() {
        if (wisps.isEmpty()) return "no wisps";
        StringBuilder out = new StringBuilder(wisps.size() + " wisp(s):");
        for (Wisp w : wisps) {
            // An entry reads like " [true, leading, at 10.0 65.4 -3.2]", appended after a count
            // such as "2 wisp(s):".
            out.append(String.format(" [%s, %s, at %.1f %.1f %.1f]",
                    w.truthful ? "true" : "false", w.arrived ? "arrived" : "leading",
                    w.x, w.y, w.z));
        }
        return out.toString();
    }

    /**
     * Keep new wisps from spawning for this player for the next 3600 counts of {@code now}.
     */
    public static void quiet(ServerPlayer player, int now) {
        // Only new spawns are held back; wisps already out keep going. The check in tick uses
        // greater than, so spawning resumes at exactly now + 3600.
        quietUntil.put(player.m_20148_(), now + 3600);
    }

    // Per player: when new wisps may come again.
    private static final Map<UUID, Integer> quietUntil = new HashMap<>();
    /**
     * Rebuilt only every 100 counts, so a wisp may outlive its player's fog by up to that long
     * before the daytime check drops it.
     */
    private static final Set<UUID> inFog = new HashSet<>();
    /**
     * A fog strength from AedreStorms.fog at or above this value makes a player count as in fog.
     */
    private static final double FOG_SHOWS = 0.4;

    /** Tick the wisps: maybe spawn, move, show and drop them. */
    static void tick(ServerLevel level, int now) {
        boolean night = Folc.isNight(level);
        // Wisps come only at night or in fog, and only while the lines are active.
        if (!Lines.active() || !(night || AedreStorms.hasFog())) {
            // Clearing here makes every wisp vanish at once, with no wink-out particles.
            wisps.clear();
            inFog.clear();
            return;
        }

        // Every hundredth count: note who stands in fog and maybe raise wisps.
        if (now % 100 == 0) {
            inFog.clear();
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_()) continue;
                boolean foggy = AedreStorms.fog(level, p.m_20185_(), p.m_20189_()) >= FOG_SHOWS;
                if (foggy) inFog.add(p.m_20148_());
                // By day only players in fog get wisps, and anyone still quieted is skipped.
                if ((!night && !foggy) || quietUntil.getOrDefault(p.m_20148_(), 0) > now) continue;
                long mine = wisps.stream().filter(w -> w.forPlayer.equals(p.m_20148_())).count();
                // Up to three per player in fog, two at night.
                int cap = foggy ? 3 : 2;
                if (mine >= cap) continue;
                if (!foggy && level.f_46441_.m_188503_(3) != 0) continue; // the night is less generous
                // nextInt(10) >= 3 holds for 3 through 9, so about seven wisps in ten are
                // truthful; a false one may still fail to appear if bog finds no water.
                spawn(level, p, now, level.f_46441_.m_188503_(10) >= 3);
            }
        }

        // Move and show them every other tick.
        if (now % 2 != 0) return;
        Iterator<Wisp> it = wisps.iterator();
        while (it.hasNext()) {
            Wisp w = it.next();
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(w.forPlayer);
            // Its player gone, too old, or too far away: drop it.
            if (p == null || now - w.born > 3600 || p.m_20275_(w.x, w.y, w.z) > 96 * 96) {
                it.remove();
                continue;
            }
            // Neither night nor fog around its player any more: it goes.
            if (!night && !inFog.contains(w.forPlayer)) {
                it.remove();
                continue;
            }
            double dx = w.tx - w.x, dz = w.tz - w.z;
            double d = Math.hypot(dx, dz);
            // On the same squared scale, below 64 means within 8 blocks of its player, where the
            // wisp moves 0.50 a step instead of 0.12.
            double speed = p.m_20275_(w.x, w.y, w.z) < 64 ? 0.50 : 0.12;
            // Within 1.5 blocks counts as arrived, so the else branch never divides by a distance
            // under 1.5.
            if (d < 1.5) {
                if (!w.truthful) {
                    // A false wisp gone to ground: it winks out.
                    level.m_8767_(ParticleTypes.f_123762_, w.x, w.y, w.z, 6, 0.2, 0.2, 0.2, 0.01);
                    it.remove();
                    continue;
                }
                // A true wisp at its target heads on a little way along the nearest line.
                Lines.Near near = Lines.nearest(w.x, w.z);
                if (near != null) {
                    w.arrived = true;
                    // Aims 40 along the line's direction from the nearest point. On each later
                    // arrival the nearest point is looked up again from the new spot, so the wisp
                    // keeps travelling along the line; with no line found it stays put and only
                    // bobs.
                    w.tx = near.x() + near.alongX() * 40;
                    w.tz = near.z() + near.alongZ() * 40;
                }
            } else {
                w.x += dx / d * speed;
                w.z += dz / d * speed;
            }
            // Ride just above the ground, bobbing.
            BlockPos col = BlockPos.m_274561_(w.x, 0, w.z);
            if (level.m_46805_(col)) {
                double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.m_123341_(), col.m_123343_());
                // Hovers 1.4 above the surface, plus or minus 0.3 on a sine of now / 9, a cycle of
                // about 57 counts.
                double goal = ground + 1.4 + Math.sin(now / 9.0) * 0.3;
                // Moves a fifth of the remaining gap each step, so height changes glide; over an
                // unloaded column the height is left as it is.
                w.y += (goal - w.y) * 0.2;
            }
            level.m_8767_(ParticleTypes.f_123745_, w.x, w.y, w.z, 2, 0.06, 0.06, 0.06, 0.002);
        }
    }

    /**
     * Raise a wisp for a player near a line. Truthful leads to the line; otherwise
     * it leads toward water and vanishes when it gets there. False if no line is
     * close enough, or no water is found for a false one.
     */
    public static boolean spawn(ServerLevel level, ServerPlayer p, int now, boolean truthful) {
        Lines.Near near = Lines.nearest(p.m_20185_(), p.m_20189_());
        // Returns before creating anything, so a false result adds no wisp.
        if (near == null || near.distance() > 400) return false; // no line close enough to mean anything
        Wisp w = new Wisp();
        double ang = level.f_46441_.m_188500_() * Math.PI * 2;
        // Starts 20 to 33 blocks from the player in a random direction, 1.5 above the player's y.
        double r = 20 + level.f_46441_.m_188503_(14);
        w.x = p.m_20185_() + Math.cos(ang) * r;
        w.z = p.m_20189_() + Math.sin(ang) * r;
        w.y = p.m_20186_() + 1.5;
        w.truthful = truthful;
        w.born = now;
        w.forPlayer = p.m_20148_();
        if (truthful) {
            w.tx = near.x();
            w.tz = near.z();
        } else {
            // Toward water nearby; if none is found, no false wisp this time.
            double[] bog = bog(level, w.x, w.z);
            if (bog == null) return false;
            w.tx = bog[0];
            w.tz = bog[1];
        }
        wisps.add(w);
        return true;
    }

    /** A loaded spot with surface water some way from this point, to lead a false wisp to. */
    private static double[] bog(ServerLevel level, double x, double z) {
        for (int i = 0; i < 24; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // Tries 24 random points 24 to 79 blocks out, skipping unloaded columns; the block
            // just under the topmost surface must hold water, and its centre is returned as {x,
            // z}.
            double r = 24 + level.f_46441_.m_188503_(56);
            BlockPos p = BlockPos.m_274561_(x + Math.cos(ang) * r, 0, z + Math.sin(ang) * r);
            if (!level.m_46805_(p)) continue;
            BlockPos s = level.m_5452_(Heightmap.Types.WORLD_SURFACE, p);
            BlockPos pool = s.m_7495_();
            if (level.m_6425_(pool).m_205070_(FluidTags.f_13131_)) return new double[]{pool.m_123341_() + 0.5, pool.m_123343_() + 0.5};
        }
        return null;
    }
}
