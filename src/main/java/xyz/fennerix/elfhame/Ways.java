/*
 * Detects and starts the ways into Elfhame: register adds rite effects that begin a crossing, and
 * second tests four physical ways in order and calls Crossing.beginIn for the one that fires.
 * Circling progress per player is kept in RING and stillness in STILL, both only in memory. A way
 * that succeeds returns, so the later ways are not tried that second.
 */
package xyz.fennerix.elfhame;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Wells;
import xyz.fennerix.auren.race.Races;

/** The ways into Elfhame: rites, fairy rings, hollow hills, water doors and fey kin. */
public final class Ways {
    /**
     * Holds the last angle to the ring centre (NaN before the first sample), the signed angle
     * swept so far in radians, and the ring centre packed as a long, kept as a double.
     */
    static final Map<UUID, double[]> RING = new HashMap<>(); // last angle, summed angle, ring position
    static final Map<UUID, Integer> STILL = new HashMap<>();

    public static void register() {
        OwHooks.RITE_EFFECTS.put("elfhame_door", (p, c, params, grade, company) -> {
            String kind = params.m_128461_("arg");
            if (kind.equals("twilight") && !ElfConfig.on("ways_kin")) return false;
            if (!kind.equals("twilight") && !ElfConfig.on("ways_ring")) return false;
            boolean any = false;
            for (ServerPlayer q : company) {
                // Using |= tries every companion even after one succeeds, and the effect reports
                // success if any crossing began.
                any |= Crossing.beginIn(q, "rite:" + kind);
            }
            return any;
        });
        OwHooks.RITE_EFFECTS.put("taken", (p, c, params, grade, company) ->
                ElfConfig.on("ways_taken")
                        && Crossing.beginIn(p, "taken:" + params.m_128461_("by")));
        OwHooks.RITE_EFFECTS.put("followed", (p, c, params, grade, company) ->
                ElfConfig.on("ways_follow")
                        && Crossing.beginIn(p, "followed:" + params.m_128461_("what")));
    }

    static boolean dusk(ServerLevel l) {
        // Dusk is ticks 11500 to 13800 inclusive of the 24000-tick day, taken modulo so it repeats
        // every day.
        long t = l.m_46468_() % 24000;
        return t >= 11500 && t <= 13800;
    }

    static boolean onLine(ServerPlayer p) {
        return Lines.felt(p.m_20185_(), p.m_20189_()) != null;
    }

    /** Per-second check of the ways in. */
    public static void second(ServerPlayer p) {
        if (!ElfConfig.on("realm") || Crossing.inElfhame(p)) return;
        var l = p.m_284548_();
        // 1. Circling a mushroom ring at dusk on a line, FAIRY_RING_LAPS times.
        if (ElfConfig.on("ways_ring") && dusk(l) && onLine(p)) {
            BlockPos ring = ringNear(l, p.m_20183_());
            if (ring != null) {
                double a = Math.atan2(p.m_20189_() - (ring.m_123343_() + 0.5),
                        p.m_20185_() - (ring.m_123341_() + 0.5));
                var st = RING.computeIfAbsent(p.m_20148_(), k -> new double[]{Double.NaN, 0, ring.m_121878_()});
                // Moving to a different ring discards the swept angle, so every lap must be made
                // around one centre.
                if (st[2] != ring.m_121878_()) {
                    st[0] = Double.NaN;
                    st[1] = 0;
                    st[2] = ring.m_121878_();
                }
                if (!Double.isNaN(st[0])) {
                    // The step is wrapped into -π to π so that crossing the atan2 seam counts as a
                    // small step. A move of more than half a turn between samples is read as the
                    // shorter way round.
                    double d = a - st[0];
                    while (d > Math.PI) d -= 2 * Math.PI;
                    while (d < -Math.PI) d += 2 * Math.PI;
                    st[1] += d;
                }
                st[0] = a;
                // Only a negative sum counts, so laps must go in the direction that decreases the
                // angle; for example, with FAIRY_RING_LAPS 3 the sum must reach -6π, about -18.85
                // radians.
                if (st[1] <= -2 * Math.PI * ElfConfig.FAIRY_RING_LAPS.get()) {
                    RING.remove(p.m_20148_());
                    Crossing.beginIn(p, "fairy_ring");
                    return;
                }
            } else {
                // Losing the ring resets progress, but leaving dusk or the line does not, because
                // the branch is skipped then and RING keeps its state.
                RING.remove(p.m_20148_());
            }
        }
        // 2. The hollow hill: standing still near one while the wall is thin (Blot).
        if (ElfConfig.on("ways_hill") && wallThin(l)
                && near(l, p.m_20183_(), 3, ElfContent.HOLLOW_HILL.get())
                && still(p, 5)) {
            Crossing.beginIn(p, "hollow_hill");
            return;
        }
        // 3. The water doors: marmennill under water on a line, or near a
        //    well on a full-moon night.
        if (ElfConfig.on("ways_water") && p.m_5842_() && still(p, 8)) {
            boolean marmennill = "marmennill".equals(Races.appliedRace(p))
                    && onLine(p);
            boolean well = Wells.near(
                    l, p.m_20183_(), 4) != null
                    && l.m_46941_() == 0 && l.m_46462_();
            if (marmennill || well) {
                Crossing.beginIn(p, marmennill ? "water_kin" : "holy_well");
                return;
            }
        }
        // 4. Fey kin: a race with fey "kin", crouched still at dusk on a line.
        if (ElfConfig.on("ways_kin") && dusk(l) && onLine(p)
                && p.m_6144_() && still(p, 6)) {
            String race = Races.appliedRace(p);
            var t = race.isEmpty() ? null : Races.traits(race);
            if (t != null && t.otherworld != null && t.otherworld.fey.equals("kin")) {
                Crossing.beginIn(p, "fey_kin");
            }
        }
    }

    /**
     * Motion above 0.003 resets a counter shared by all ways, and each still call adds one, so n
     * counts calls. When several ways reach this check in the same second, the count rises faster
     * than once per second.
     */
    static boolean still(ServerPlayer p, int n) {
        boolean moving = p.m_20184_().m_165925_() > 0.003;
        int s = moving ? 0 : STILL.getOrDefault(p.m_20148_(), 0) + 1;
        STILL.put(p.m_20148_(), s);
        return s >= n;
    }

    static boolean wallThin(ServerLevel l) {
        // If the Blot API is not loaded or the call fails, the wall counts as never thin and the
        // hollow-hill way stays closed.
        try {
            return (boolean) Class.forName("xyz.fennerix.blot.BlotApi")
                    .getMethod("wallThin", ServerLevel.class).invoke(null, l);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return false;
        }
    }

    static boolean near(ServerLevel l, BlockPos at, int r, Block b) {
        // Scans a box r blocks out horizontally and two blocks up and down, stopping at the first
        // match; r = 3 gives 7 by 5 by 7, or 245 blocks.
        for (BlockPos q : BlockPos.m_121940_(at.m_7918_(-r, -2, -r), at.m_7918_(r, 2, r))) {
            if (l.m_8055_(q).m_60713_(b)) {
                return true;
            }
        }
        return false;
    }

    /** An air block with at least 6 of 16 points on a circle of radius 2-4
     *  around it being mushrooms. */
    public static BlockPos ringNear(ServerLevel l, BlockPos around) {
        for (BlockPos c : BlockPos.m_121940_(around.m_7918_(-4, -1, -4), around.m_7918_(4, 1, 4))) {
            if (!l.m_8055_(c).m_60795_()) continue;
            // Each air block is tried at radius 2, then 3, then 4, sampling 16 points π/8 apart at
            // its own height, rounded to whole blocks. The first centre with 6 matches is
            // returned, so scan order decides between overlapping rings.
            for (int r = 2; r <= 4; r++) {
                int n = 0;
                for (int i = 0; i < 16; i++) {
                    double a = Math.PI * i / 8.0;
                    BlockPos q = c.m_7918_((int) Math.round(Math.cos(a) * r), 0,
                            (int) Math.round(Math.sin(a) * r));
                    var b = l.m_8055_(q).m_60734_();
                    if (b == Blocks.f_50073_
                            || b == Blocks.f_50072_) n++;
                }
                if (n >= 6) {
                    return c.m_7949_();
                }
            }
        }
        return null;
    }

    private Ways() {
    }
}
