/*
 * Keeps one static, shared list of storm cells that tick ages, spawns, materialises and uses for
 * lightning, in a fixed order. It first drops expired cells, re-aims planned ones and refreshes
 * front collision zones at most every 400 time units. It then spawns from fronts, collision zones
 * and low-pressure centres, adds feral cells near players, hands close convective cells to weder
 * as storms, and strikes lightning for those not yet handed over. A cell stores no current
 * position: pos and stage are computed from its birth time, so every call must use the same clock
 * as now. Command hooks and plan helpers also edit the list.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Storm cells.
 *
 * <p>A cell is what the radar sees. It is not a weder object: a convective cell becomes a weder storm
 * only once it is within {@link #MATERIALISE} blocks of a player, so until then it is cheap enough to
 * run by the dozen.
 *
 * <p>Cells are spawned along the fronts, at the fronts' collision zones, over low-pressure centres, and
 * near players standing in feral areas.
 */
final class Cells {

    /**
     * Total cell cap; spawn and feral stop once it is reached, but planned and the command hook
     * near add without checking it.
     */
    static final int MAX = 90;
    /**
     * Compared only against a count taken once at the start of spawn, so one pass can add a cloud
     * for every qualifying low centre.
     */
    static final int MAX_CLOUDS = 20;
    /**
     * Checked before each supercell spawn in spawn and feral; the command hook near does not check
     * it.
     */
    static final int MAX_SUPERCELLS = 8;
    /** Most convective cells near one collision zone before it spawns no more. */
    static final int PER_ZONE = 4;
    /** Materialise a weather object once a cell is within this of a player. */
    static final double MATERIALISE = 1300;

    private Cells() {}

    /**
     * One Random shared by every roll, placement and choice of peak in this class.
     */
    private static final Random R = new Random();

    /**
     * A cell's position and stage are derived from born, dies, speed and heading (or its plan); x0
     * and z0 are the spawn point.
     */
    static final class Cell {
        /**
         * Taken from nextId and never reused while the class is loaded, so ids stay unique even
         * after clear.
         */
        int id;
        String type;
        double x0, z0;
        double speed;          // along the heading
        float heading;
        /**
         * Same clock as now; tick removes the cell once now >= dies.
         */
        long born, dies;
        int peak;              // highest weder storm stage
        int size;              // blocks
        boolean tornadic;      // may reach its full peak stage
        long stormId = -1;     // once materialised: the weder storm that IS this cell
        long quietUntil;       // don't re-materialise for a while after weder kills it
        Plans.Plan plan;       // a planned storm moves along its plan's path

        /**
         * Heading 0 gives direction (0, 1), i.e. +z; heading 90 gives (-1, 0), i.e. -x.
         */
        double dirX() { return -Math.sin(Math.toRadians(heading)); }
        double dirZ() { return Math.cos(Math.toRadians(heading)); }

        /**
         * Distance travelled is speed times elapsed time; for example speed 0.15 over 1000 units
         * moves 150 blocks from (x0, z0).
         */
        double[] pos(long t) {
            if (plan != null) {
                // Index 0 and 1 of the plan point are x and z; index 2, the heading, is read by
                // tick instead.
                double[] p = plan.at(speed * (t - born));
                return new double[]{p[0], p[1]};
            }
            double m = speed * (t - born);
            return new double[]{x0 + dirX() * m, z0 + dirZ() * m};
        }

        /** Stage at time t: grows over the first 30% of its life, holds, decays over the last 30%. */
        int stage(long t) {
            // Fraction of life elapsed; the max(1, ...) guards against division by zero when dies
            // equals born.
            double a = (double) (t - born) / Math.max(1, dies - born);
            // Example: peak 3, born 0, dies 10000, t 1500 gives a 0.15, f 0.5 and s = round(1.5) =
            // 2. Before born, a is negative, so the stage is too.
            double f = a < 0.3 ? a / 0.3 : a > 0.7 ? (1 - a) / 0.3 : 1.0;
            int s = (int) Math.round(peak * f);
            // Only tornadic cells go above stage 3, and only near maturity.
            return tornadic && f >= 0.92 ? peak : Math.min(s, 3);
        }

        /**
         * Only these types materialise or strike lightning; rain, snow and cloud cells stay
         * radar-only.
         */
        boolean convective() {
            return type.equals("thunder") || type.equals("supercell") || type.equals("hurricane");
        }

        boolean precipitates() { return !type.equals("cloud"); }
    }

    /**
     * Mutated by tick and by the command and plan hooks; visible hands out a filtered copy.
     */
    static final List<Cell> cells = new ArrayList<>();
    static List<Collisions.Point> collisions = List.of();
    private static int nextId = 1;
    /**
     * Starts far enough below any real time that the first tick passes the 400 check without
     * overflowing the subtraction.
     */
    private static long lastCollisions = Long.MIN_VALUE / 2;

    static void tick(ServerLevel level, WeatherManagerServer wm, WeatherState state,
                     SeasonProfile season, long now) {
        // Expiring first keeps dead cells out of the spawn crowding counts and out of materialise.
        cells.removeIf(c -> now >= c.dies);

        // Planned storms keep the heading their plan gives.
        for (Cell c : cells) {
            // Element 2 of the plan point is the heading at the distance the cell has covered.
            if (c.plan != null) c.heading = (float) c.plan.at(c.speed * (now - c.born))[2];
        }

        double[][] box = box(level);

        // The second test forces a refresh if the clock has gone backwards.
        if (now - lastCollisions >= 400 || now < lastCollisions) {
            lastCollisions = now;
            collisions = Collisions.zones(Collisions.find(state.fronts, box, now), 1500);
        }

        String sub = Seasons.subSeason(level);
        double conv = Climatology.convective(sub);
        double diurnal = Climatology.diurnal(level.m_46468_());

        // Materialise runs after spawning, but a cell born this tick has stage 0, so it waits at
        // least until the next call; lightning runs last, so cells just materialised do not also
        // strike.
        spawn(level, state, season, sub, conv, diurnal, box, now);
        feral(level, state, box, now);
        materialise(level, wm, state, now);
        lightning(now);
    }

    // ---------------------------------------------------------------- geometry

    /** The playable box: the world border, at most 16384 blocks from its centre each way. */
    static double[][] box(ServerLevel level) {
        WorldBorder wb = level.m_6857_();
        // Example: a border 10000 wide gives r = 5000, so the box spans the centre ±5000; beyond
        // 32768 wide it stays at ±16384.
        double r = Math.min(16384.0, wb.m_61959_() / 2.0);
        return new double[][]{{wb.m_6347_() - r, wb.m_6345_() - r}, {wb.m_6347_() + r, wb.m_6345_() + r}};
    }

    private static boolean inside(double[][] b, double x, double z) {
        // Strict inequalities, so points on the box edge count as outside.
        return x > b[0][0] && x < b[1][0] && z > b[0][1] && z < b[1][1];
    }

    /** True with probability perDay / 1200. */
    private static boolean roll(double perDay) {
        // Example: roll(12) succeeds with chance 0.01; a perDay of 1200 or more always succeeds.
        return R.nextDouble() < perDay / 1200.0;
    }

    /** The air at a place: {temperature, CAPE, shear}. */
    static double[] air(ServerLevel level, WeatherState state, double x, double z, long now) {
        // Exported ground data wins; otherwise temperature and humidity are sampled at height 64.
        double[] g = MapExport.groundAt(x, z);
        double ground;
        double humid;
        if (g != null) {
            ground = g[0]; humid = g[1];
        } else {
            BlockPos at = BlockPos.m_274561_(x, 64, z);
            ground = Climate.groundC(level, at);
            humid = Climate.humidity(level, at);
        }
        double t = ground + Climate.anomalyC(state, x, z, now);
        double cape = Climate.capeOf(t, humid, Climate.lift(state, x, z, now), Climate.heatLoad(state, now));
        // Feral adjusts both CAPE and shear for the place, so feral areas can produce storms that
        // plain climate would not.
        return new double[]{t, Feral.cape(cape, x, z), Feral.shear(Climate.shear(state, x, z, now), x, z)};
    }

    // ------------------------------------------------------------------ spawn

    private static void spawn(ServerLevel level, WeatherState state, SeasonProfile season,
                              String sub, double conv, double diurnal, double[][] box, long now) {
        // Counted once, before any clouds are added in this pass.
        int clouds = (int) cells.stream().filter(c -> c.type.equals("cloud")).count();

        for (Front f : state.fronts) {
            // return, not break: reaching MAX also skips the collision-zone and cloud-shield
            // passes.
            if (cells.size() >= MAX) return;
            // A front that has not arrived yet spawns nothing.
            if (f.born > now) continue;
            double[] run = extent(f, box, now);
            // No run means under 200 blocks of the front lie in the box, so it spawns nothing this
            // call.
            if (run == null) continue;
            double s = run[0] + R.nextDouble() * (run[1] - run[0]);
            double[] p = f.pointAt(s, now);

            // WARM fronts may spawn stable rain or snow; any other type besides COLD and OCCLUDED
            // spawns nothing.
            if (f.type != Front.Type.COLD && f.type != Front.Type.OCCLUDED) {
                if (f.type == Front.Type.WARM && roll(f.strength * 11.0)) {
                    // Stable precipitation ahead of a warm front.
                    double[] q = ahead(f, p, 300 + R.nextDouble() * 800);
                    double[] a = inside(box, q[0], q[1]) ? air(level, state, q[0], q[1], now) : null;
                    if (a != null) {
                        String type = a[0] < 1.0 ? "snow" : "rain";
                        // Peak 0 keeps the cell at stage 0 all its life; at strength 1 the roll
                        // chance is 11/1200, about 0.9%.
                        add(type, q, f.heading, 0.12, 0, 450 + R.nextInt(300), 12000 + R.nextInt(9600), false, now);
                    }
                }
                continue;
            }

            // Ahead of a cold or occluded front: thunderstorms where the air is warm and unstable.
            if (roll(conv * diurnal * f.strength * 14.0)) {
                double[] q = ahead(f, p, 250 + R.nextDouble() * 450);
                double[] a = inside(box, q[0], q[1]) ? air(level, state, q[0], q[1], now) : null;
                // Needs CAPE at least 700 and temperature at least 5 °C; anything outside the box
                // gives no air and no cell.
                if (a != null && a[1] >= 700 && a[0] >= 5.0) {
                    // CAPE 2000 or more gives peak 2 or 3, 1200 to 2000 gives 1 or 2, otherwise 1.
                    int peak = a[1] >= 2000 ? 2 + R.nextInt(2) : a[1] >= 1200 ? 1 + R.nextInt(2) : 1;
                    add("thunder", q, f.heading + (R.nextFloat() - 0.5f) * 50, 0.15,
                            peak, 180 + R.nextInt(100), 3600 + R.nextInt(3600), false, now);
                }
            }
            // Supercells further out in the warm sector, scored from CAPE and shear.
            if (season.tornadoesPerDay > 0 && supercells() < MAX_SUPERCELLS
                    && roll(conv * diurnal * f.strength * (1 + 8 * season.tornadoesPerDay))) {
                double[] q = ahead(f, p, 800 + R.nextDouble() * 1600);
                double[] a = inside(box, q[0], q[1]) ? air(level, state, q[0], q[1], now) : null;
                if (a != null && a[1] >= 1500 && a[2] >= 0.5) {
                    supercell(q, f.heading + 20, a, now);
                }
            }
            // Behind the front: snow showers in cold air.
            if (roll((1.0 - conv) * f.strength * 9.0)) {
                // A negative distance places the point behind the front.
                double[] q = ahead(f, p, -(200 + R.nextDouble() * 600));
                double[] a = inside(box, q[0], q[1]) ? air(level, state, q[0], q[1], now) : null;
                if (a != null && a[0] < 1.0) {
                    add("snow", q, f.heading + (R.nextFloat() - 0.5f) * 30, 0.17,
                            R.nextInt(3) == 0 ? 1 : 0, 200 + R.nextInt(140), 4800 + R.nextInt(4800), false, now);
                }
            }
        }

        // Collision zones of fronts spawn extra storms, unless already crowded.
        for (Collisions.Point c : collisions) {
            if (cells.size() >= MAX) break;
            // Jittered up to 500 blocks each way around the zone centre.
            double[] q = {c.x() + (R.nextDouble() - 0.5) * 1000, c.z() + (R.nextDouble() - 0.5) * 1000};
            if (!inside(box, q[0], q[1])) continue;
            // Crowding counts convective cells within 1500 of the zone centre, not the jittered
            // point.
            if (near(c.x(), c.z(), 1500, now) >= 4) continue;
            if (roll(conv * diurnal * 4.0 * 6.0)) {
                double[] a = air(level, state, q[0], q[1], now);
                // mean is the first front's heading, so collision storms all drift the same way.
                float heading = mean(state);
                if (a[1] >= 900 && a[0] >= 8) {
                    // With shear of at least 0.4, 35% of qualifying spawns become supercells while
                    // under the cap; the rest are thunder cells with peak 2 or 3.
                    if (a[2] >= 0.4 && R.nextDouble() < 0.35 && supercells() < MAX_SUPERCELLS) {
                        supercell(q, heading + 20, a, now);
                    } else {
                        add("thunder", q, heading + (R.nextFloat() - 0.5f) * 60, 0.15,
                                2 + R.nextInt(2), 200 + R.nextInt(100), 4800 + R.nextInt(4800), false, now);
                    }
                }
            }
            // Rolled independently of the thunder roll, so one zone can spawn both in a call.
            if (roll((1.0 - conv) * 25.0)) {
                double[] a = air(level, state, q[0], q[1], now);
                if (a[0] < 1.0) {
                    add("snow", q, mean(state), 0.14, 1, 260 + R.nextInt(160), 6000 + R.nextInt(6000), false, now);
                }
            }
        }

        // Cloud shields over low-pressure centres.
        if (clouds < Cells.MAX_CLOUDS) {
            for (Pressure.Centre lc : Pressure.centres(state, now)) {
                // Only centres at -4 hPa or deeper shed shields, each with roll(14), about 1.2%
                // per call.
                if (lc.hPa() > -4 || !roll(4 * 3.5)) continue;
                double ang = R.nextDouble() * 2 * Math.PI;
                double d = R.nextDouble() * lc.radius() * 0.8;
                double[] q = {lc.x() + Math.cos(ang) * d, lc.z() + Math.sin(ang) * d};
                if (!inside(box, q[0], q[1])) continue;
                // Ride the centre: the shield moves with the system it was shed by.
                double vx = lc.vx(), vz = lc.vz();
                double sp = Math.hypot(vx, vz);
                // Inverse of dirX/dirZ: vx 0, vz 0.1 gives heading 0; a near-still centre falls
                // back to mean. Speed never drops below 0.08.
                float heading = sp > 0.01 ? (float) Math.toDegrees(Math.atan2(-vx, vz)) : mean(state);
                add("cloud", q, heading, Math.max(0.08, sp),
                        0, 900 + R.nextInt(500), 18000 + R.nextInt(12000), false, now);
            }
        }
    }

    private static long supercells() {
        return cells.stream().filter(c -> c.type.equals("supercell")).count();
    }

    /**
     * Counts only convective cells strictly inside radius r at time now.
     */
    private static int near(double x, double z, double r, long now) {
        int n = 0;
        for (Cell c : cells) {
            if (!c.convective()) continue;
            double[] p = c.pos(now);
            if (Math.hypot(p[0] - x, p[1] - z) < r) n++;
        }
        return n;
    }

    private static float mean(WeatherState state) {
        // Not an average: the first front's heading, or 270 when there are no fronts.
        return state.fronts.isEmpty() ? 270f : state.fronts.get(0).heading;
    }

    private static void supercell(double[] q, float heading, double[] air, long now) {
        // Some supercells are tornadic; the chance rises with CAPE and shear.
        double chance = Math.min(0.6, 0.2 + 0.2 * (air[1] - 1500) / 1500 + 0.3 * (air[2] - 0.5));
        boolean tornadic = R.nextDouble() < chance;
        // Tornadic peaks: 50% STATE_FORMING, 30% one above, 14% two above, 6% three above.
        int peak = tornadic
                ? StormObject.STATE_FORMING + (R.nextDouble() < 0.5 ? 0 : R.nextDouble() < 0.6 ? 1
                : R.nextDouble() < 0.7 ? 2 : 3)
                : StormObject.STATE_HAIL;
        add("supercell", q, heading, 0.14, peak, 250 + R.nextInt(80), 9600 + R.nextInt(9600), tornadic, now);
    }

    // ---------------------------------------------------------------- feral

    private static void feral(ServerLevel level, WeatherState state, double[][] box, long now) {
        for (ServerPlayer p : level.m_6907_()) {
            if (cells.size() >= MAX) return;
            // Only players standing in feral areas trigger spawns, one roll per player per call.
            if (!Feral.feral(p.m_20185_(), p.m_20189_())) continue;
            if (!roll(Feral.perDay)) continue;
            if (near(p.m_20185_(), p.m_20189_(), 2000, now) >= Feral.crowd) continue;
            double ang = R.nextDouble() * 2 * Math.PI;
            // Placed 600 to 1500 blocks from the player, within the materialise range of 1300 only
            // for part of that span.
            double d = 600 + R.nextDouble() * 900;
            double[] q = {p.m_20185_() + Math.cos(ang) * d, p.m_20189_() + Math.sin(ang) * d};
            if (!inside(box, q[0], q[1])) continue;
            double[] a = air(level, state, q[0], q[1], now);
            // Aim it at the player, give or take 15 degrees.
            float heading = (float) Math.toDegrees(Math.atan2(-(p.m_20185_() - q[0]), p.m_20189_() - q[1]))
                    + (R.nextFloat() - 0.5f) * 30;
            // Cold air always gives snow; otherwise 35% of spots with enough CAPE and shear become
            // supercells, the rest thunder.
            if (a[0] < 1.0) {
                add("snow", q, heading, 0.16, 1 + R.nextInt(2), 260 + R.nextInt(160), 6000 + R.nextInt(6000), false, now);
            } else if (a[1] >= 1500 && a[2] >= 0.5 && supercells() < MAX_SUPERCELLS && R.nextDouble() < 0.35) {
                supercell(q, heading, a, now);
            } else {
                add("thunder", q, heading, 0.15, 2 + R.nextInt(2), 200 + R.nextInt(100), 4800 + R.nextInt(4800), false, now);
            }
        }
    }

    // --------------------------------------------------------------- helpers

    private static void add(String type, double[] at, float heading, double speed, int peak,
                            int size, int life, boolean tornadic, long now) {
        // No cap is checked here; callers enforce MAX and MAX_SUPERCELLS.
        Cell c = new Cell();
        c.id = nextId++;
        c.type = type;
        c.x0 = at[0];
        c.z0 = at[1];
        c.heading = heading;
        c.speed = speed;
        c.peak = peak;
        c.size = size;
        c.tornadic = tornadic;
        c.born = now;
        c.dies = now + life;
        cells.add(c);
    }

    private static double[] ahead(Front f, double[] p, double by) {
        return new double[]{p[0] + f.dirX() * by, p[1] + f.dirZ() * by};
    }

    /** Span of lateral distances along a front that lie inside the playable box; null if none. */
    private static double[] extent(Front f, double[][] box, long now) {
        double[] pts = Collisions.polyline(f, box[0][0], box[0][1], box[1][0], box[1][1], now);
        double lo = Double.NaN, hi = Double.NaN;
        // pts holds x, z pairs; a trailing odd value is ignored.
        for (int k = 0; k + 1 < pts.length; k += 2) {
            if (!inside(box, pts[k], pts[k + 1])) continue;
            double s = f.lateral(pts[k], pts[k + 1]);
            lo = Double.isNaN(lo) ? s : Math.min(lo, s);
            hi = Double.isNaN(hi) ? s : Math.max(hi, s);
        }
        return Double.isNaN(lo) || hi - lo < 200 ? null : new double[]{lo, hi};
    }

    // ---------------------------------------------------------- materialise

    private static void materialise(ServerLevel level, WeatherManagerServer wm,
                                    WeatherState state, long now) {
        // Without a weather manager nothing materialises and stormId links are not checked.
        if (wm == null) return;
        for (Cell c : cells) {
            // A linked cell is skipped for materialising; it is only checked for whether its weder
            // storm is gone.
            if (c.stormId >= 0) {
                // Has weder let go of it? Then the cell has earned a quiet spell before another.
                boolean alive = false;
                for (WeatherObject wo : wm.getStormObjects()) {
                    if (wo.ID == c.stormId && !wo.isDead) { alive = true; break; }
                }
                if (!alive) {
                    c.stormId = -1;
                    // The cell keeps moving but cannot spawn another storm for 2400 time units.
                    c.quietUntil = now + 2400;
                }
                continue;
            }
            if (!c.convective() || now < c.quietUntil || c.stage(now) < 1) continue;
            if (level.m_6907_().isEmpty()) continue;
            double[] p = c.pos(now);
            // Materialise for the nearest player within range, not merely the first one in the list.
            ServerPlayer near = null;
            // Starting at MATERIALISE means only players strictly inside 1300 blocks qualify, and
            // the closest one wins.
            double best = MATERIALISE;
            for (ServerPlayer pl : level.m_6907_()) {
                double d = Math.hypot(pl.m_20185_() - p[0], pl.m_20189_() - p[1]);
                if (d < best) { best = d; near = pl; }
            }
            if (near == null) continue;
            // Tornadic takes precedence over supercell; plain thunder cells become "cell".
            String kind = c.type.equals("hurricane") ? "hurricane"
                    : c.tornadic ? "tornado" : c.type.equals("supercell") ? "severe" : "cell";
            long id = WeatherEngine.materialise(level, wm, state, near,
                    new Vec3(p[0], 0, p[1]), c.heading, kind, c.peak);
            // A negative id means no storm was made; the cell is tried again on the next call.
            if (id >= 0) {
                c.stormId = id;
                // Record which weder storm belongs to the plan.
                if (c.plan != null) {
                    state.planStorms.put(id, c.plan.id);
                    state.m_77762_();
                    Plans.materialised(c.plan.id, id);
                }
            }
        }
    }

    /**
     * Only convective cells not handed to weder strike, so a storm's lightning is not doubled.
     */
    private static void lightning(long now) {
        for (Cell c : cells) {
            if (c.stormId >= 0 || !c.convective()) continue;
            int st = c.stage(now);
            // Per-call chance by stage, for example stage 3 strikes 20% of calls; stage 0 never
            // does.
            double rate = st >= 4 ? 0.28 : st == 3 ? 0.20 : st == 2 ? 0.13 : st == 1 ? 0.07 : 0.0;
            if (R.nextDouble() >= rate) continue;
            double[] p = c.pos(now);
            // Scattered over the cell's own footprint.
            double ang = R.nextDouble() * 2 * Math.PI;
            // Within half the cell's size, i.e. anywhere inside its footprint radius.
            double d = R.nextDouble() * c.size * 0.5;
            MapExport.strike(p[0] + Math.cos(ang) * d, p[1] + Math.sin(ang) * d);
        }
    }

    // ------------------------------------------------------------- command hooks

    static void near(ServerPlayer p, boolean supercell, long now) {
        double ang = R.nextDouble() * 2 * Math.PI;
        double[] at = {p.m_20185_() + Math.cos(ang) * 900, p.m_20189_() + Math.sin(ang) * 900};
        float heading = (float) Math.toDegrees(Math.atan2(-(p.m_20185_() - at[0]), p.m_20189_() - at[1]));
        if (supercell) {
            add("supercell", at, heading, 0.14, StormObject.STATE_HAIL, 280, 12000, false, now);
        } else {
            add("thunder", at, heading, 0.15, 2, 230, 7200, false, now);
        }
        // Start it partway into its life, so it is already developed.
        Cell c = cells.get(cells.size() - 1);
        // Example: a thunder life of 7200 moves born back 3240, so a = 3240/10440 ≈ 0.31, just
        // past growth, and the cell is at full peak.
        c.born = now - (long) ((c.dies - now) * 0.45);
    }

    /** Adds a cell that follows a storm plan from the given start time. */
    static void planned(Plans.Plan p, long start, long now) {
        Cell c = new Cell();
        c.id = nextId++;
        c.plan = p;
        c.type = p.cellType();
        c.x0 = p.xs[0];
        c.z0 = p.zs[0];
        c.speed = p.speed;
        c.heading = (float) p.at(0)[2];
        c.peak = p.peak();
        c.size = p.size();
        // Hurricane plans count as tornadic, so they can reach their full peak stage.
        c.tornadic = p.kind.equals("tornado") || p.kind.equals("hurricane");
        c.born = start;
        c.dies = start + p.duration();
        cells.add(c);
    }

    /**
     * Returns the first cell on that plan, or null when none exists.
     */
    static Cell forPlan(long planId) {
        for (Cell c : cells) if (c.plan != null && c.plan.id == planId) return c;
        return null;
    }

    static void removePlan(long planId) {
        cells.removeIf(c -> c.plan != null && c.plan.id == planId);
    }

    /** For the radar: cells not yet materialised as weder storms. */
    static List<Cell> visible() {
        List<Cell> out = new ArrayList<>();
        for (Cell c : cells) if (c.stormId < 0) out.add(c);
        return out;
    }

    /**
     * Leaves nextId and the collision zones as they are.
     */
    static void clear() {
        cells.clear();
    }
}
