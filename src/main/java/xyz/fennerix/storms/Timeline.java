/*
 * Builds a forecast for one time window: for each frame it evaluates temperature, CAPE, storm risk
 * and precipitation chance on every grid cell, using the fronts, pressure centres, air events and
 * planned storms alive at that tick, and packs the results as Base64 byte planes into chunk
 * documents. The same loop records per-frame metadata and a trace at the spawn point for the index
 * document. day and real pick the Window; build takes an Input with that Window and returns an
 * Output. The nested Discussion then turns the spawn trace, the island-wide worst risk and the
 * season sequence into text items keyed by lead time. Ticks convert to seconds at 20 per second
 * throughout.
 */
package xyz.fennerix.storms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Files the map reads and plays back.
 *
 * <p>One index file describes all frames, the spawn trace and a written discussion; the frame
 * payloads are grouped into chunks of {@link #CHUNK} frames.
 *
 * <p>Two windows: an in-game day ({@link #day}) and a fixed 24 hours of real time
 * ({@link #real}). Fronts outside their lifetime at a frame are simply absent from it.
 */
final class Timeline {

    /** Frames per chunk. */
    static final int CHUNK = 25;
    /** Ticks per frame in a day window: 96 frames per day. */
    static final long QUARTER = 250;
    /** Precipitation types, packed into the top two bits of each precip byte. */
    static final int RAIN = 0;
    /**
     * build writes the literals 0, 1 and 2 for these types, and write and rain test the same
     * literals, so these values must stay in step with them.
     */
    static final int SNOW = 1;
    static final int MIX = 2;

    /**
     * Only static members; never instantiated.
     */
    private Timeline() { }

    /**
     * What varies between the two windows.
     *
     * @param file      the file name: {@code forecast-day-7} or {@code forecast-24h}
     * @param base      tick of frame 0
     * @param steps     frames after frame 0
     * @param stepTicks ticks between frames
     * @param inGame    which clock the lead times are quoted on
     * @param day       game day shown, or -1
     * @param today     whether that day is the current one, so frame 0 is the present
     */
    record Window(String name, String file, long base, int steps,
                  long stepTicks, boolean inGame, long day, boolean today) {

        /**
         * At twenty ticks per second, a 250-tick day step is 12.5 s and an 18000-tick real step is
         * 900 s.
         */
        double stepSeconds() {
            return stepTicks / 20.0;
        }
    }

    /**
     * In-game day {@code d}, in steps of {@link #QUARTER} ticks. Today's window starts at the
     * present, aligned down to a step; any other day starts at its beginning.
     */
    static Window day(Input in, long d) {
        // dayTime counts ticks from day 0, so d * 24000 - dayTime is how far day d's start lies
        // from now. With dayTime 30600, now 100000 and d = 1, dawn is 93400.
        long dawn = in.now + (d * WeatherEngine.DAY - in.dayTime);
        long e = dawn + 24000L;
        // d is today when dayTime falls inside it; floorDiv keeps this right for negative values
        // too.
        boolean today = d == Math.floorDiv(in.dayTime, 24000L);
        // Today starts at now minus dayTime's offset into its 250-tick step, but never before
        // dawn. In the example, floorMod(30600, 250) = 100 gives base 99900.
        long base = today ? Math.max(dawn, in.now - Math.floorMod(in.dayTime, QUARTER)) : dawn;
        // Frames run to the day's end: (117400 - 99900) / 250 = 70 steps. A full other day gives
        // 96. At least one step is kept, so a window always has two frames.
        int steps = (int) Math.max(1, (e - base) / QUARTER);
        return new Window("in-game day " + d, "forecast-day-" + d,
                base, steps, QUARTER, true, d, today);
    }

    /** The next fixed 24 hours of real time, in 96 frames. */
    static Window real(Input in) {
        // Starts at now with no alignment. 96 steps of 18000 ticks make 1728000 ticks, which is
        // 86400 s at 20 ticks per second.
        return new Window("24 h", "forecast-24h", in.now, 96,
                18000L, false, -1, false);
    }

    /** Inputs, bundled so the build signature stays readable. */
    record Input(long now, long nowEpoch, long dayTime, Seasons.Clock clock, String seasonNow,
                 List<Front> fronts, List<Pressure.High> highs,
                 List<WeatherState.AirEvent> events,
                 Map<String, float[]> grounds, float[] humid, byte[] land,
                 int x0, int z0, int cell, int nx, int nz,
                 Map<String, SeasonProfile> profiles, double spawnX, double spawnZ,
                 List<Plans.Plan> plans, double[][] corners) {
    }

    /** The index document and the chunk documents of one build. */
    record Output(JsonObject index, List<JsonObject> chunks) {
    }

    static Output build(Input in, Window mode) {
        // One entry per grid cell, row-major with nx cells to a row.
        int n = in.nx * in.nz;
        // Counts both ends, so the last frame sits at base + steps * stepTicks.
        int frames = mode.steps + 1;
        Base64.Encoder b64 = Base64.getEncoder();

        double sx = in.spawnX, sz = in.spawnZ;
        // -1 when spawn lies off the grid. The spawn trace then falls back to NaN temperature and
        // to zero CAPE, risk and precipitation.
        int si = index(in, sx, sz);
        // Wall-clock seconds of frame 0.
        long base = mode.base;
        // A day window's base can lie before or after now, so updated moves away from nowEpoch by
        // (base - now) / 20 seconds.
        double updated = in.nowEpoch + (base - in.now) / 20.0;
        long built = System.currentTimeMillis();

        JsonObject index = new JsonObject();
        index.addProperty("v", 2);
        index.addProperty("mode", mode.inGame ? "day" : "24h");
        index.addProperty("file", mode.file);
        if (mode.day >= 0) {
            index.addProperty("day", mode.day);
            index.addProperty("today", mode.today);
        }
        index.addProperty("updated", updated);
        index.addProperty("built", built);
        index.addProperty("tick", base);
        index.addProperty("step", mode.stepSeconds());
        index.addProperty("stepTicks", mode.stepTicks);
        index.addProperty("count", frames);
        index.addProperty("chunk", CHUNK);
        // Ceiling division: 97 frames give (97 + 24) / 25 = 4 chunks, and the last one holds
        // frames 75 to 96.
        index.addProperty("chunks", (frames + CHUNK - 1) / CHUNK);

        JsonObject g = new JsonObject();
        g.addProperty("x0", in.x0);
        g.addProperty("z0", in.z0);
        g.addProperty("cell", in.cell);
        g.addProperty("nx", in.nx);
        g.addProperty("nz", in.nz);
        index.add("grid", g);

        JsonArray meta = new JsonArray();
        List<JsonObject> chunks = new ArrayList<>();
        // Replaced whenever k reaches a multiple of CHUNK, and each frame is appended to the
        // current one. The loop must therefore start at k = 0.
        JsonArray chunkFrames = null;

        // Per-frame values at spawn, for the forecast panel and the discussion.
        double[] sTemp = new double[frames], sPrecip = new double[frames], sWind = new double[frames],
                sDir = new double[frames], sHpa = new double[frames], sCape = new double[frames];
        int[] sRisk = new int[frames];
        int[] sType = new int[frames];
        // Worst ordinary risk anywhere on the grid per frame; tropical (7) and winter (8) storms
        // are flagged separately instead.
        int[] worst = new int[frames];
        boolean[] tropical = new boolean[frames];
        boolean[] winter = new boolean[frames];

        String[] subs = new String[frames];
        for (int k = 0; k < frames; k++) {
            long t = base + (long) k * mode.stepTicks;
            // Without a season clock every frame uses the current season.
            String sub = in.clock == null ? in.seasonNow : in.clock.subAt(t);
            subs[k] = sub;
            // When no ground layer is stored for sub, the current season's layer is used. ground
            // is indexed per cell, so it must hold n entries.
            float[] ground = in.grounds.getOrDefault(sub, in.grounds.get(in.seasonNow));
            // A missing profile becomes a fresh default SeasonProfile rather than null.
            SeasonProfile prof = in.profiles.getOrDefault(sub, new SeasonProfile());
            // Only fronts alive at t feed the pressure centres and every value below. A front
            // outside its lifetime leaves no trace in the frame.
            List<Front> alive = alive(in.fronts, t, in.corners);
            List<Pressure.Centre> cs = Pressure.centres(alive, in.highs, t);
            double heat = Climate.heatLoad(in.events, t);
            Forecast.Input view = new Forecast.Input(t, alive, in.highs, in.events, ground,
                    in.humid, in.land, in.x0, in.z0, in.cell, in.nx, in.nz, prof, sub, null, sx, sz);
            // Computed once per frame and reused for every cell and for spawn.
            List<double[]> planned = plannedAt(in, t);

            byte[] temp = new byte[n], cape = new byte[n];
            byte[] risk = new byte[n], precip = new byte[n];
            int w = 0;
            for (int i = 0; i < n; i++) {
                // Cell centre from column i % nx and row i / nx, plus half a cell. With x0 = -512,
                // cell 64 and column 3, x is -512 + 192 + 32 = -288.
                double x = in.x0 + (i % in.nx) * in.cell + in.cell / 2.0;
                double z = in.z0 + (i / in.nx) * in.cell + in.cell / 2.0;
                double c = ground[i] + Climate.anomalyC(alive, in.events, cs, x, z, t);
                double p = Climate.lift(alive, cs, x, z, t);
                double k2 = Climate.capeOf(c, in.humid[i], p, heat);
                int r = Forecast.risk(view, x, z, t, c, k2, p, ground[i], in.land[i] == 0);
                double pc = precipChance(alive, cs, x, z, t, in.humid[i], k2);

                // Planned storms raise risk and precipitation within their radius.
                for (double[] pr : planned) {
                    double d = Math.hypot(x - pr[0], z - pr[1]);
                    if (d > pr[2]) {
                        continue;
                    }
                    r = Math.max(r, (int) pr[3]);
                    // The chance falls linearly from 0.95 at the storm centre to 0.475 at its
                    // radius. It never lowers what the fronts already gave.
                    pc = Math.max(pc, 0.95 * (1.0 - 0.5 * (d / pr[2])));
                }

                // Below 0 °C is snow (1), from 0 up to 2 °C is mix (2), and anything warmer is
                // rain (0).
                int type = c < 0 ? 1 : c < 2 ? 2 : 0;
                // Half-degree steps offset by 40: -10 °C is stored as 60 and 20 °C as 120, then
                // passed through Mth.m_14036_ with bounds 0 and 255.
                temp[i] = (byte) Mth.m_14036_(Math.round((c + 40) * 2), 0, 255);
                // CAPE in units of 20, so 1000 is stored as 50.
                cape[i] = (byte) Mth.m_14036_(Math.round(k2 / 20), 0, 255);
                risk[i] = (byte) r;
                // Type goes in the top two bits and chance in 63 levels in the low six bits. Snow
                // at 0.5 gives (1 << 6) | 32 = 96.
                precip[i] = (byte) ((type << 6) | Math.round(Mth.m_14008_(pc, 0, 1) * 63));
                // Risk 7 and 8 only set the frame's flags, so w holds the worst of the other
                // levels.
                if (r == 7) {
                    tropical[k] = true;
                } else if (r == 8) {
                    winter[k] = true;
                } else {
                    w = Math.max(w, r);
                }
            }
            worst[k] = w;

            // The same quantities at spawn, including planned storms.
            double c = si >= 0 ? ground[si] + Climate.anomalyC(alive, in.events, cs, sx, sz, t) : Double.NaN;
            double p = Climate.lift(alive, cs, sx, sz, t);
            double k2 = si >= 0 ? Climate.capeOf(c, in.humid[si], p, heat) : 0.0;
            double[] wind = Pressure.wind(cs, sx, sz);
            sTemp[k] = c;
            sCape[k] = k2;
            // Spawn is scored against its own cell's ground and land values, so it needs a valid
            // si.
            sRisk[k] = si >= 0 ? Forecast.risk(view, sx, sz, t, c, k2, p, ground[si], in.land[si] == 0) : 0;
            sPrecip[k] = si >= 0 ? precipChance(alive, cs, sx, sz, t, in.humid[si], k2) : 0.0;
            // At spawn, a planned storm in range lifts the chance straight to 0.95, with none of
            // the fall-off across the radius used for grid cells.
            for (double[] pr : planned) {
                if (Math.hypot(sx - pr[0], sz - pr[1]) <= pr[2]) {
                    sRisk[k] = Math.max(sRisk[k], (int) pr[3]);
                    sPrecip[k] = Math.max(sPrecip[k], 0.95);
                }
            }
            sType[k] = c < 0 ? 1 : c < 2 ? 2 : 0;
            sWind[k] = Math.hypot(wind[0], wind[1]);
            // Bearing of the wind vector clockwise from north, where north is negative z: (1, 0)
            // gives 90 and (0, -1) gives 0. Adding 360 before the remainder keeps the result
            // non-negative.
            sDir[k] = (Math.toDegrees(Math.atan2(wind[0], -wind[1])) + 360) % 360;
            sHpa[k] = Pressure.at(cs, sx, sz);

            JsonObject m = new JsonObject();
            m.addProperty("k", k);
            m.addProperty("lead", k * mode.stepSeconds());
            m.addProperty("sub", sub);
            // Absolute day time at t. floorMod and floorDiv split it into time of day and day
            // number, even for negative values.
            long dt = in.dayTime + (t - in.now);
            m.addProperty("dayTime", Math.floorMod(dt, 24000L));
            m.addProperty("day", Math.floorDiv(dt, 24000L));
            m.addProperty("worst", w);
            if (tropical[k]) {
                m.addProperty("tropical", 1);
            }
            if (winter[k]) {
                m.addProperty("winter", 1);
            }
            meta.add(m);

            if (k % CHUNK == 0) {
                chunkFrames = new JsonArray();
                JsonObject ch = new JsonObject();
                ch.addProperty("v", 2);
                ch.addProperty("updated", updated);
                ch.addProperty("built", built);
                ch.addProperty("k0", k);
                ch.add("frames", chunkFrames);
                chunks.add(ch);
            }

            JsonObject f = new JsonObject();
            f.addProperty("k", k);
            f.addProperty("temp", b64.encodeToString(temp));
            f.addProperty("cape", b64.encodeToString(cape));
            f.addProperty("risk", b64.encodeToString(risk));
            f.addProperty("precip", b64.encodeToString(precip));
            f.add("pressure", MapExport.centresJson(cs));
            // Never null here, because frame 0 always opens the first chunk.
            chunkFrames.add(f);
        }
        index.add("frames", meta);

        JsonObject spawn = new JsonObject();
        spawn.addProperty("x", sx);
        spawn.addProperty("z", sz);
        spawn.add("temp", series(sTemp, 1));
        spawn.add("precip", series(sPrecip, 2));
        spawn.add("ptype", series(sType));
        spawn.add("wind", series(sWind, 0));
        spawn.add("dir", series(sDir, 0));
        spawn.add("hpa", series(sHpa, 1));
        spawn.add("cape", series(sCape, 0));
        spawn.add("risk", series(sRisk));
        index.add("spawn", spawn);

        // Fronts alive at any point of the window.
        long end = base + (long) mode.steps * mode.stepTicks;
        JsonArray fronts = new JsonArray();
        for (Front f : in.fronts) {
            if (f.born > end || f.dies < base) {
                continue;
            }
            // Front geometry is written relative to frame 0's tick.
            fronts.add(MapExport.frontJson(f, base));
        }
        index.add("fronts", fronts);
        index.add("plans", plansJson(in, base));

        // The discussion is written from the spawn trace.
        index.add("discussion", new Discussion(in, mode, base, end).write(
                sTemp, sPrecip, sType, sWind, sDir, sHpa, sRisk, worst, subs));

        return new Output(index, chunks);
    }

    /**
     * Fronts alive at {@code t}, leaving out those more than 2500 blocks behind every corner of
     * the grid.
     */
    static List<Front> alive(List<Front> fronts, long t, double[][] corners) {
        List<Front> out = new ArrayList<>();
        for (Front f : fronts) {
            // born and dies are both inclusive.
            if (f.born <= t && t <= f.dies) {
                boolean past = true;
                for (double[] c : corners) {
                    // A front is dropped only if its signed distance is below -2500 at every
                    // corner; one corner within range keeps it. With no corners, past stays true
                    // and the front is dropped.
                    past &= f.signedDistance(c[0], c[1], t) < -2500.0;
                }
                if (!past) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** Precipitation probability from what the frame already holds. */
    static double precipChance(List<Front> fronts, List<Pressure.Centre> cs, double x, double z,
                               long t, double humid, double cape) {
        // Takes the largest contribution from fronts, lows and CAPE, then scales it down for highs
        // and dry air.
        double p = 0;
        for (Front f : fronts) {
            double d = f.signedDistance(x, z, t);
            // Weight from front strength: strength 1 gives 0.55 + 0.35 = 0.9, which is then passed
            // through Mth.m_14008_ with bounds 0.4 and 1.
            double s = Mth.m_14008_(0.55 + 0.35 * f.strength, 0.4, 1);
            double band = switch (f.type) {
                // Warm fronts reach 1800 blocks ahead (positive d), falling from 1 to 0.4, plus a
                // flat 0.5 for 350 blocks behind. At d = 900 the band is 1 - 0.5 * 0.6 = 0.7,
                // which a strength 1 front turns into 0.63.
                case WARM -> d > 0 && d < 1800 ? 1 - d / 1800 * 0.6 : d <= 0 && d > -350 ? 0.5 : 0;
                // Cold fronts peak on the line and reach 0 at 550 blocks either side. Behind the
                // front a flat 0.35 band reaches 1200 blocks.
                case COLD -> Math.abs(d) < 550 ? 1 - Math.abs(d) / 550 : d < 0 && d > -1200 ? 0.35 : 0;
                // Occluded fronts fall from 1 on the line to 0.3 at 1300 blocks, then drop to 0.
                case OCCLUDED -> Math.abs(d) < 1300 ? 1 - Math.abs(d) / 1300 * 0.7 : 0;
                // Any other type gives 0.7 on the line, fading to 0 at 900 blocks.
                default -> Math.abs(d) < 900 ? 0.7 * (1 - Math.abs(d) / 900.0) : 0;
            };
            p = Math.max(p, band * s);
        }
        for (Pressure.Centre c : cs) {
            // Only centres with negative hPa add rain. Positive centres act further down through
            // highness.
            if (c.hPa() >= 0) {
                continue;
            }
            // Squared distance in units of 0.7 radius, so r2 < 4 keeps points within 1.4 radii. At
            // the centre of a -9 hPa low the chance is 0.75 * 1 * 0.5 = 0.375; depth stops
            // counting beyond 18 hPa.
            double r2 = (Math.pow(x - c.x(), 2) + Math.pow(z - c.z(), 2)) / Math.pow(c.radius() * 0.7, 2);
            if (r2 < 4) {
                p = Math.max(p, 0.75 * Math.exp(-r2) * Math.min(1, -c.hPa() / 18.0));
            }
        }
        if (cape >= 500) {
            // Convective chance rises from 0 at 500 CAPE and reaches its 0.85 cap at 2710.
            p = Math.max(p, Math.min(0.85, (cape - 500) / 2600));
        }
        // Applied after all the maxima, so highs and humidity damp every source alike.
        p *= 1 - 0.75 * Pressure.highness(cs, x, z);
        p *= 0.55 + 0.45 * Mth.m_14008_(humid, 0, 1);
        return Mth.m_14008_(p, 0, 1);
    }

    /** Planned and active storms at tick {@code t}, each as {x, z, radius, risk}. */
    private static List<double[]> plannedAt(Input in, long t) {
        List<double[]> out = new ArrayList<>();
        for (Plans.Plan p : in.plans) {
            // Plans with any status other than planned or active add nothing to the frames.
            if (!"planned".equals(p.status) && !"active".equals(p.status)) {
                continue;
            }
            // null means the plan has no position at t, so it skips this frame.
            double[] at = Plans.projected(p, in.now, t);
            if (at == null) {
                continue;
            }
            // Hurricanes (7) and snowstorms (8) reach build's tropical and winter flags rather
            // than the worst series.
            int risk = switch (p.kind) {
                case "supercell" -> 4;
                case "tornado" -> p.strength >= 3 ? 6 : 5;
                case "hurricane" -> 7;
                case "snowstorm" -> 8;
                default -> p.strength >= 1 ? 2 : 1;
            };
            double radius = switch (p.kind) {
                case "hurricane" -> 3200.0;
                case "snowstorm" -> 1400.0;
                case "tornado", "supercell" -> 1300.0;
                default -> 900.0;
            };
            out.add(new double[] {at[0], at[1], radius, risk});
        }
        return out;
    }

    /** Plans published as data, with their paths. */
    private static JsonArray plansJson(Input in, long base) {
        JsonArray arr = new JsonArray();
        for (Plans.Plan p : in.plans) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("kind", p.kind);
            o.addProperty("strength", p.strength);
            o.addProperty("label", p.label());
            o.addProperty("status", p.status);
            if (p.waiting) {
                o.addProperty("waiting", true);
            }
            long start = p.begin(in.now);
            // Seconds from frame 0; negative for a plan that began before it.
            o.addProperty("start", (start - base) / 20.0);
            o.addProperty("duration", p.duration() / 20);
            JsonArray path = new JsonArray();
            for (int i = 0; i < p.xs.length; i++) {
                JsonArray pt = new JsonArray();
                pt.add(Math.round(p.xs[i]));
                pt.add(Math.round(p.zs[i]));
                path.add(pt);
            }
            o.add("path", path);
            arr.add(o);
        }
        return arr;
    }

    // =================================== the discussion ===================================

    /** The eight compass points, clockwise from north. */
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** Compass point of the offset (dx, dz). */
    private static String compass(double dx, double dz) {
        // Bearing clockwise from north (negative z), split into 45° sectors. The % 8 folds values
        // near 360 back to N: 350° gives round(7.78) = 8, which becomes 0.
        return COMPASS[(int) Math.round(((Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360) / 45) % 8];
    }

    /**
     * Collects items, each with a lead in seconds from frame 0, an optional end, a level and text.
     * Each section method appends to items, and write sorts them by lead. base and end bound the
     * window in ticks.
     */
    private static final class Discussion {

        /** Caps per section. */
        static final int MAX_FRONTS = 6;
        static final int MAX_SPELLS = 5;
        static final int MAX_RAIN = 5;
        static final int MAX_EVENTS = 5;
        static final double NONE = Double.NaN;

        final Input in;
        final Window mode;
        final long base, end;
        final List<JsonObject> items = new ArrayList<>();

        Discussion(Input in, Window mode, long base, long end) {
            this.in = in;
            this.mode = mode;
            this.base = base;
            this.end = end;
        }

        /** Lead seconds for a world tick, to one decimal. */
        double lead(long t) {
            // (t - base) / 2 is tenths of a second at 20 ticks per second: 1234 ticks give 617,
            // which reads 61.7 s.
            return Math.round((t - base) / 2.0) / 10.0;
        }

        /** Lead seconds of frame k. */
        double leadK(int k) {
            // Matches the frame's lead field exactly; unlike lead, it is not rounded.
            return k * mode.stepSeconds();
        }

        /**
         * A NaN until leaves out the end field, which marks a point item.
         */
        void add(double lead, double until, int level, String text) {
            JsonObject o = new JsonObject();
            o.addProperty("lead", lead);
            if (!Double.isNaN(until)) {
                o.addProperty("end", until);
            }
            o.addProperty("level", level);
            o.addProperty("text", text);
            items.add(o);
        }

        /** A duration in the window's own clock ("30 h", "12 min"). */
        String span(long ticks) {
            // In game, 24000 ticks make 1440 minutes, so a tick is 0.06 min; in real time, 1200
            // ticks make a minute. 18000 ticks read 18 h in a day window and 15 min in the 24 h
            // window.
            long minutes = mode.inGame
                    ? Math.round(ticks * 0.06)
                    : Math.round(ticks / 1200.0);
            long h = minutes / 60, m = minutes % 60;
            return h > 0 ? (m > 0 ? h + " h " + m + " min" : h + " h") : m + " min";
        }

        /** The in-game time of day at a tick. */
        String clock(long tick) {
            // Same time-of-day arithmetic as the frame metadata in build.
            long gt = Math.floorMod(in.dayTime + (tick - in.now), 24000L);
            // Tick 0 of the day reads 06:00, so a day time of 6500 reads 12:30 and 18000 reads
            // 00:00.
            return String.format(Locale.ROOT, "%02d:%02d",
                    (gt / 1000 + 6) % 24, (long) ((gt % 1000) * (60.0 / 1000.0)));
        }

        /** A duration in real time, at least one minute. */
        static String realSpan(long ticks) {
            // Rounded to whole minutes with a floor of one, so 100 ticks still read 1 min.
            long minutes = Math.max(1, Math.round(ticks / 1200.0));
            long h = minutes / 60, m = minutes % 60;
            return h > 0 ? (m > 0 ? h + " h " + m + " min" : h + " h") : m + " min";
        }

        JsonArray write(double[] temp, double[] precip, int[] ptype, double[] wind, double[] dir,
                        double[] hpa, int[] risk, int[] worst, String[] subs) {
            int frames = temp.length;
            // Opening line: conditions at spawn in frame 0.
            add(0, Double.NaN, 0, String.format(Locale.ROOT,
                    "%s at spawn: %.0f\u00b0C, %.0f hPa, wind %.0f km/h toward the %s%s.",
                    mode.day >= 0 && !mode.today ? "At dawn" : "Now",
                    temp[0], hpa[0], wind[0],
                    COMPASS[(int) Math.round(dir[0] / 45) % 8],
                    precip[0] >= 0.5 ? ", " + (ptype[0] == 1 ? "snowing" : ptype[0] == 2 ? "sleet" : "raining") : ""));

            fronts();
            // Ordinary storm risk at spawn, with tropical and winter storms reported separately.
            int[] severe = new int[frames];
            boolean[] tropical = new boolean[frames], winter = new boolean[frames];
            for (int k = 0; k < frames; k++) {
                // Risk 7 and 8 are removed from severe and reported through flagged, so no frame
                // is described twice.
                severe[k] = (risk[k] <= 6) ? risk[k] : 0;
                tropical[k] = risk[k] == 7;
                winter[k] = risk[k] == 8;
            }
            // Spawn spells start at risk 2; island-wide spells start at 5.
            spells(severe, 2, "Storm risk at spawn");
            spells(worst, 5, "Tornado-capable storms possible somewhere on the island");
            flagged(tropical, 2, "Tropical storm conditions at spawn: gales and heavy rain");
            flagged(winter, 2, "Winter storm at spawn: heavy snow and wind");
            rain(precip, ptype);
            extremes(temp, hpa, wind, dir);
            seasons(subs);
            events();
            plans();

            // List.sort is stable, so items with equal lead keep the order their sections added
            // them. The opener therefore comes first among the items at lead 0.
            items.sort((a, b) -> Double.compare(a.get("lead").getAsDouble(),
                    b.get("lead").getAsDouble()));
            JsonArray out = new JsonArray();
            items.forEach(out::add);
            return out;
        }

        // ---- fronts ----

        /** A front crossing spawn within the window, and when it arrives. */
        private record Crossing(Front front, long when) {
        }

        void fronts() {
            List<Crossing> all = new ArrayList<>();
            for (Front f : in.fronts) {
                // Same lifetime overlap test as the fronts listed in build.
                if (f.born > end || f.dies < base) {
                    continue;
                }
                // A negative result means the front does not reach spawn between base and end.
                long when = Forecast.arrival(f, in.spawnX, in.spawnZ, base, end);
                if (when >= 0) {
                    all.add(new Crossing(f, when));
                }
            }
            // With many crossings, summarise them and name only the strongest.
            List<Crossing> named = all;
            if (all.size() > MAX_FRONTS) {
                int cold = 0, warm = 0, occluded = 0, stalled = 0;
                long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
                for (Crossing c : all) {
                    switch (c.front.type) {
                        case WARM -> warm++;
                        case COLD -> cold++;
                        case OCCLUDED -> occluded++;
                        default -> stalled++;
                    }
                    first = Math.min(first, c.when);
                    last = Math.max(last, c.when);
                }
                List<String> kinds = new ArrayList<>();
                if (cold > 0) {
                    kinds.add(cold + " cold");
                }
                if (warm > 0) {
                    kinds.add(warm + " warm");
                }
                if (occluded > 0) {
                    kinds.add(occluded + " occluded");
                }
                if (stalled > 0) {
                    kinds.add(stalled + " stalled");
                }
                add(lead(first), Double.NaN, 1, String.format(Locale.ROOT,
                        "%d fronts cross spawn in this window (%s): changeable, the air turning over every %s or so. The %d strongest are listed.",
                        all.size(), String.join(", ", kinds),
                        span((last - first) / Math.max(1, all.size() - 1)),
                        MAX_FRONTS - 2));
                named = new ArrayList<>(all);
                // Sorted strongest first and cut to MAX_FRONTS - 2 = 4. Their time order comes
                // back with the final sort in write.
                named.sort((a, b) -> Double.compare(b.front.strength, a.front.strength));
                named = named.subList(0, MAX_FRONTS - 2);
            }
            for (Crossing c : named) {
                Front f = c.front;
                // Compass point the front comes from: opposite its direction of travel.
                double deg = (Math.toDegrees(Math.atan2(-f.dirX(), f.dirZ())) + 360) % 360;
                String from = COMPASS[(int) Math.round(deg / 45) % 8];
                String what = switch (f.type) {
                    case WARM -> String.format(Locale.ROOT,
                            "Warm front from the %s reaches spawn after steady rain ahead of it; "
                                    + "~%.0f\u00b0C warmer behind",
                            from, 5.0 * f.strength);
                    case COLD -> String.format(Locale.ROOT,
                            "Cold front from the %s crosses spawn: a band of rain or storms, then "
                                    + "~%.0f\u00b0C colder",
                            from, 9.0 * f.strength);
                    case OCCLUDED -> "Occluded front from the " + from
                            + " crosses spawn: a wide band of rain";
                    default -> "A stalled front drifts over spawn: drizzle and cloud";
                };
                // Cold fronts get level 2; every other type gets level 1.
                add(lead(c.when), Double.NaN, f.type == Front.Type.COLD ? 2 : 1,
                        what + String.format(Locale.ROOT, " (strength %.1f).", f.strength));
            }
        }

        // ---- chance runs ----

        /** Maximal runs of {@code on}, bridging gaps of at most {@code bridge} frames. */
        static List<int[]> runs(boolean[] on, int bridge) {
            List<int[]> out = new ArrayList<>();
            // a is the start of the open run and last its latest true frame. Emitted runs are
            // half-open, [start, end).
            int a = -1, last = -1;
            for (int k = 0; k < on.length; k++) {
                if (on[k]) {
                    // A run closes when the gap exceeds bridge. With bridge 2, true at frames 0,
                    // 1, 4 and 8 gives [0, 5) and [8, 9): the gap 4 - 1 - 1 = 2 is bridged, and 8
                    // - 4 - 1 = 3 is not.
                    if (a < 0 || k - last - 1 > bridge) {
                        if (a >= 0) {
                            out.add(new int[] {a, last + 1});
                        }
                        a = k;
                    }
                    last = k;
                }
            }
            if (a >= 0) {
                out.add(new int[] {a, last + 1});
            }
            return out;
        }

        static int peak(int[] series, int[] run) {
            // Starts from 0, so a run whose values are all negative reads as 0.
            int p = 0;
            for (int j = run[0]; j < run[1]; j++) {
                p = Math.max(p, series[j]);
            }
            return p;
        }

        /** Keep the {@code keep} runs that matter and say a cap was hit. */
        List<int[]> few(List<int[]> runs, int keep, Comparator<int[]> rank, String what) {
            if (runs.size() <= keep) {
                return runs;
            }
            // Runs arrive in time order, so the notice is placed at the earliest spell.
            add(leadK(runs.get(0)[0]), Double.NaN, 1, String.format(Locale.ROOT,
                    "%s: %d spells in this window; the %d that matter most are listed.",
                    what, runs.size(), keep));
            List<int[]> out = new ArrayList<>(runs);
            out.sort(rank);
            // The kept runs are in rank order; the final sort in write puts them back in time.
            return out.subList(0, keep);
        }

        void spells(int[] series, int floor, String what) {
            boolean[] on = new boolean[series.length];
            for (int k = 0; k < on.length; k++) {
                on[k] = series[k] >= floor;
            }
            // Gaps of up to two frames join spells; rank by peak risk, then by length.
            Comparator<int[]> rank = (a, b) -> peak(series, b) != peak(series, a)
                    ? Integer.compare(peak(series, b), peak(series, a))
                    : Integer.compare(b[1] - b[0], a[1] - a[0]);
            for (int[] r : few(runs(on, 2), MAX_SPELLS, rank, what)) {
                int p = peak(series, r);
                // Peaks of 5 or more get level 3 and the rest level 2. The peak indexes
                // Forecast.RISK_NAMES, so that array must cover every value the series can hold.
                add(leadK(r[0]), leadK(r[1]), p >= 5 ? 3 : 2,
                        String.format(Locale.ROOT, "%s: %s.", what, Forecast.RISK_NAMES[p]));
            }
        }

        void flagged(boolean[] on, int level, String what) {
            for (int[] r : few(runs(on, 2), MAX_SPELLS,
                    (a, b) -> Integer.compare(b[1] - b[0], a[1] - a[0]), what)) {
                add(leadK(r[0]), leadK(r[1]), level, what + ".");
            }
        }

        void rain(double[] precip, int[] ptype) {
            boolean[] on = new boolean[precip.length];
            for (int k = 0; k < on.length; k++) {
                on[k] = precip[k] >= 0.5;
            }
            // Gaps of one frame join rain spells, tighter than the two frames used for risk.
            for (int[] r : few(runs(on, 1), MAX_RAIN,
                    (a, b) -> Integer.compare(b[1] - b[0], a[1] - a[0]), "Rain or snow at spawn")) {
                // Snow if any frame of the spell was snow, otherwise the type at its start.
                int typ = ptype[r[0]];
                double top = 0;
                for (int j = r[0]; j < r[1]; j++) {
                    if (ptype[j] == 1) {
                        typ = 1;
                    }
                    // The chance shown is the highest frame in the spell.
                    top = Math.max(top, precip[j]);
                }
                String what = typ == 1 ? "Snow" : typ == 2 ? "Sleet and rain" : "Rain";
                add(leadK(r[0]), leadK(r[1]), 1, String.format(Locale.ROOT,
                        "%s at spawn (up to %d%% chance).", what, Math.round(top * 100)));
            }
        }

        // ---- the standout frames ----

        void extremes(double[] temp, double[] hpa, double[] wind, double[] dir) {
            int hi = 0, lo = 0, pmin = 0, pmax = 0, wmax = 0;
            // Starts at frame 0 and uses strict comparisons, so ties keep the earliest frame. A
            // NaN temperature never compares true, so an off-grid spawn leaves both temperature
            // picks at frame 0.
            for (int k = 1; k < temp.length; k++) {
                if (temp[k] > temp[hi]) {
                    hi = k;
                }
                if (temp[k] < temp[lo]) {
                    lo = k;
                }
                if (hpa[k] < hpa[pmin]) {
                    pmin = k;
                }
                if (hpa[k] > hpa[pmax]) {
                    pmax = k;
                }
                if (wind[k] > wind[wmax]) {
                    wmax = k;
                }
            }
            add(leadK(hi), Double.NaN, 0, String.format(Locale.ROOT, "Warmest at spawn: %.0f\u00b0C.", temp[hi]));
            add(leadK(lo), Double.NaN, 0, String.format(Locale.ROOT, "Coldest at spawn: %.0f\u00b0C.", temp[lo]));
            // Lows are mentioned at 1006 hPa or below; highs only at 1020 or above.
            if (hpa[pmin] <= 1006) {
                add(leadK(pmin), Double.NaN, 1, String.format(Locale.ROOT,
                        "Lowest pressure at spawn: %.0f hPa (a low passing: wet and windy).", hpa[pmin]));
            }
            if (hpa[pmax] >= 1020) {
                add(leadK(pmax), Double.NaN, 0, String.format(Locale.ROOT,
                        "Highest pressure at spawn: %.0f hPa (a high: settled, dry).", hpa[pmax]));
            }
            if (wind[wmax] >= 30) {
                // Wind needs 30 km/h to appear at all; 55 and up raises the level to 2.
                add(leadK(wmax), Double.NaN, wind[wmax] >= 55 ? 2 : 1, String.format(Locale.ROOT,
                        "Windiest at spawn: %.0f km/h toward the %s.", wind[wmax],
                        COMPASS[(int) Math.round(dir[wmax] / 45) % 8]));
            }
        }

        // ---- state changes derivable from the frames ----

        void seasons(String[] subs) {
            List<Integer> at = new ArrayList<>();
            // Records each frame whose season differs from the frame before.
            for (int k = 1; k < subs.length; k++) {
                if (!subs[k].equals(subs[k - 1])) {
                    at.add(k);
                }
            }
            // Up to three turnings are listed one by one; more are summarised in one line.
            if (at.size() <= 3) {
                for (int k : at) {
                    add(leadK(k), Double.NaN, 0, pretty(subs[k]) + " begins.");
                }
                return;
            }
            // Average spacing in ticks: turnings at frames 10, 30, 50 and 70 with 250-tick steps
            // give 60 * 250 / 3 = 5000. The closing season is taken from the final frame.
            int first = at.get(0), last = at.get(at.size() - 1);
            add(leadK(first), Double.NaN, 0, String.format(Locale.ROOT,
                    "The season turns %d times in this window, every %s: %s first, "
                            + "and %s by the end.",
                    at.size(), span((last - first) * mode.stepTicks / (at.size() - 1)),
                    pretty(subs[first]).toLowerCase(Locale.ROOT),
                    pretty(subs[subs.length - 1]).toLowerCase(Locale.ROOT)));
        }

        void events() {
            List<WeatherState.AirEvent> starts = new ArrayList<>();
            for (WeatherState.AirEvent e : in.events) {
                // Any kind other than heat_wave is labelled a cold snap.
                String name = "heat_wave".equals(e.kind) ? "Heat wave" : "Cold snap";
                // A start exactly at base counts as already under way. Such an event is reported
                // only if it ends inside the window, and ending notices are not capped.
                if (e.start > base && e.start <= end) {
                    starts.add(e);
                } else if (e.start <= base && e.end > base && e.end <= end) {
                    add(lead(e.end), Double.NaN, 0, name + " ends.");
                }
            }
            // List the largest shifts first.
            starts.sort((a, b) -> Double.compare(Math.abs(b.degreesC), Math.abs(a.degreesC)));
            // Only the MAX_EVENTS largest shifts by size are announced, whichever their sign.
            for (WeatherState.AirEvent e : starts.subList(0, Math.min(MAX_EVENTS, starts.size()))) {
                // The end is clipped to the window's last tick.
                add(lead(e.start), lead(Math.min(e.end, end)), 1, String.format(Locale.ROOT,
                        "%s begins (%+.0f\u00b0C).",
                        "heat_wave".equals(e.kind) ? "Heat wave" : "Cold snap", e.degreesC));
            }
        }

        // ---- plans ----

        void plans() {
            double sx = in.spawnX, sz = in.spawnZ;
            for (Plans.Plan p : in.plans) {
                if (!"planned".equals(p.status) && !"active".equals(p.status)) {
                    continue;
                }
                // Waiting plans have no start yet, so they are posted at lead 0 and are not
                // traced.
                if (p.waiting) {
                    add(0, Double.NaN, 2, String.format(Locale.ROOT,
                            "Your plan (%s) is waiting for a player within %d blocks of its path; it starts the moment one is there.",
                            p.label(), StormConfig.PLANS_PLAYER_RANGE.get()));
                    continue;
                }
                long start = p.begin(in.now);
                long dur = p.duration();
                // Skips plans that start after the window or finish before it.
                if (start > end || start + dur < base) {
                    continue;
                }
                // The path's nearest approach to spawn, sampled every 25 blocks, and when it
                // gets there.
                double best = Double.MAX_VALUE, bestS = 0;
                // Samples the path at 25-block steps of its length and keeps the first nearest
                // sample. A zero-length path samples only s = 0.
                for (double s = 0; s <= p.length(); s += 25) {
                    double[] q = p.at(s);
                    double d = Math.hypot(q[0] - sx, q[1] - sz);
                    if (d < best) {
                        best = d;
                        bestS = s;
                    }
                }
                // bestS / p.speed is added to a tick, so it yields the ticks taken to reach the
                // nearest sample.
                long closest = start + (long) (bestS / p.speed);
                // Within 300 blocks reads as right over spawn. Otherwise the distance is rounded
                // to the nearest 100, so 1260 becomes 1300.
                String where = best < 300 ? "right over spawn"
                        : String.format(Locale.ROOT, "%d blocks %s of spawn",
                                Math.round(best / 100) * 100,
                                compass(p.at(bestS)[0] - sx, p.at(bestS)[1] - sz));
                long ahead = closest - base;
                // A negative ahead means the approach has passed. Day windows quote the in-game
                // clock; the real window says now under 600 ticks (30 s) and otherwise gives a
                // real-time span.
                String when = ahead < 0 ? "it has passed " + where
                        : mode.inGame ? "it passes " + where + " at " + clock(closest)
                        : ahead < 600 ? "it passes " + where + " now"
                        : "it passes " + where + " in " + realSpan(ahead) + " real time";
                // A plan that began before frame 0 is held at lead 0; its end is still lead(start
                // + dur).
                add(Math.max(0, lead(start)), lead(start + dur), 3, String.format(Locale.ROOT,
                        "Your plan (%s): %d blocks, about %s real time end to end; %s.",
                        p.label(), Math.round(p.length()), realSpan(dur), when));
            }
        }
    }

    private static String pretty(String id) {
        // late_winter becomes Late winter.
        String s = id.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static int index(Input in, double x, double z) {
        // Column and row come from the offset. The result is the row-major index j * nx + i,
        // matching build's i % nx and i / nx, or -1 when either lies outside the grid.
        int i = Mth.m_14107_((x - in.x0) / in.cell);
        int j = Mth.m_14107_((z - in.z0) / in.cell);
        return i < 0 || j < 0 || i >= in.nx || j >= in.nz ? -1 : j * in.nx + i;
    }

    /** A numeric series rounded to {@code places}; non-finite values become 0. */
    private static JsonArray series(double[] v, int places) {
        JsonArray a = new JsonArray();
        // With places 1, 12.345 becomes 123.45, which rounds to 123 and reads 12.3; places 0 gives
        // whole numbers.
        double k = Math.pow(10, places);
        for (double d : v) {
            a.add(Double.isFinite(d) ? Math.round(d * k) / k : 0.0);
        }
        return a;
    }

    /** An integer series. */
    private static JsonArray series(int[] v) {
        JsonArray a = new JsonArray();
        for (int d : v) {
            a.add(d);
        }
        return a;
    }
}
