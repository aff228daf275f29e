/*
 * Builds the weather product as JSON objects from a snapshot of fronts, pressure highs and
 * air-mass events gathered into an Input or DaysInput record. build() makes four stepped frames,
 * one per LEADS entry. buildDays() makes one frame per game day up to the end of the sub-season.
 * Both evaluate temperature, instability and a risk code at every cell centre and pack each field
 * into one byte per cell. text() and risk() are shared: risk() turns the computed values into a
 * category code, and text() writes the spawn-centred sentences for the stepped product.
 */
package xyz.fennerix.storms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * The derived parts of the forecast product:
 *
 * <ul>
 *   <li>per-lead-time fields of temperature, instability (CAPE-like, J/kg) and storm
 *       risk on the climate grid;</li>
 *   <li>the frame list with its pressure centres;</li>
 *   <li>the plain-text outlook — collision warnings, spawn timelines, pressure
 *       tendency, and the sub-season's tornado/hurricane climatology.</li>
 * </ul>
 */
final class Forecast {

    /**
     * Only static members are used, so no instances are made.
     */
    private Forecast() {}

    /** Lead times of the stepped outlook, in seconds (15 / 30 / 60 / 120 min). */
    static final int[] LEADS = {900, 1800, 3600, 7200};

    /**
     * Risk codes are also indexes into RISK_NAMES, so their values and order must stay in step
     * with that array; callers compare them numerically to find the worst.
     */
    static final int NONE = 0;
    static final int THUNDER = 1;
    static final int MARGINAL = 2;
    static final int SLIGHT = 3;
    static final int ENHANCED = 4;
    static final int MODERATE = 5;
    static final int HIGH = 6;
    static final int TROPICAL = 7;
    static final int WINTER = 8;

    /** Everything the builders need, gathered by the engine. */
    record Input(
            long now,
            List<Front> fronts,
            List<Pressure.High> highs,
            List<WeatherState.AirEvent> events,
            float[] ground,
            float[] humid,
            byte[] land,
            int x0, int z0, int cell, int nx, int nz,
            SeasonProfile profile,
            String season,
            Object[] next,
            double spawnX, double spawnZ) {}

    /**
     * Each lead time is converted from seconds to ticks at 20 ticks per second. Pressure centres
     * and the event heat load are computed once per frame and shared by every cell of that frame.
     * The cells are then walked in row-major order, with index i = row * nx + column.
     */
    static JsonObject build(Input in) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        // Wall-clock seconds since the epoch; the separate "tick" property carries the game time
        // that all forecast times are offset from.
        o.addProperty("updated", System.currentTimeMillis() / 1000L);
        o.addProperty("tick", in.now);

        JsonObject g = new JsonObject();
        g.addProperty("x0", in.x0);
        g.addProperty("z0", in.z0);
        g.addProperty("cell", in.cell);
        g.addProperty("nx", in.nx);
        g.addProperty("nz", in.nz);
        o.add("grid", g);

        Base64.Encoder b64 = Base64.getEncoder();
        JsonArray frames = new JsonArray();
        // One byte per grid cell in each packed field, so every per-cell array in the input
        // (ground, humid, land) must hold at least nx * nz entries.
        int n = in.nx * in.nz;
        for (int lead : LEADS) {
            // For example, a 900 s lead gives 18000 ticks after now.
            long t = in.now + lead * 20L;
            byte[] temp = new byte[n];
            byte[] cape = new byte[n];
            byte[] risk = new byte[n];
            double heat = Climate.heatLoad(in.events, t);
            List<Pressure.Centre> cs = Pressure.centres(in.fronts, in.highs, t);
            for (int i = 0; i < n; i++) {
                // Samples the centre of the cell, not its corner: with x0 = -1000, cell = 500 and
                // column 1, x = -1000 + 500 + 250 = -250.
                double x = in.x0 + (i % in.nx) * (double) in.cell + in.cell / 2.0;
                double z = in.z0 + (i / in.nx) * (double) in.cell + in.cell / 2.0;
                double c = in.ground[i] + Climate.anomalyC(in.fronts, in.events, cs, x, z, t);
                double lift = Climate.lift(in.fronts, cs, x, z, t);
                // The instability map uses the ground-truth humidity, too.
                double k = Climate.capeOf(c, in.humid[i], lift, heat);
                // Temperature is stored as half-degrees offset by 40 °C before Mth.m_14036_ with
                // bounds 0 and 255; for example, 20 °C gives (20 + 40) * 2 = 120.
                temp[i] = (byte) Mth.m_14036_(Math.round((c + 40.0) * 2), 0.0F, 255.0F);
                // Instability is stored in units of 20 J/kg, so 3000 gives 150.
                cape[i] = (byte) Mth.m_14036_(Math.round(k / 20.0), 0.0F, 255.0F);
                // A land byte of 0 marks the cell as sea, which is what lets risk() return
                // TROPICAL.
                risk[i] = (byte) risk(in, x, z, t, c, k, lift, in.ground[i], in.land[i] == 0);
            }
            JsonObject f = new JsonObject();
            f.addProperty("lead", lead);
            f.addProperty("temp", b64.encodeToString(temp));
            f.addProperty("cape", b64.encodeToString(cape));
            f.addProperty("risk", b64.encodeToString(risk));
            // The pressure centres written here are the same list used for this frame's cells, so
            // the map and the fields agree.
            f.add("pressure", MapExport.centresJson(cs));
            frames.add(f);
        }
        o.add("frames", frames);

        JsonArray fronts = new JsonArray();
        // Fronts are exported at the current tick, not at each lead, so there is one shared front
        // list for all frames.
        for (Front f : in.fronts) fronts.add(MapExport.frontJson(f, in.now));
        o.add("fronts", fronts);

        JsonObject season = new JsonObject();
        season.addProperty("id", in.season);
        // next is expected to hold a String id at [0] and a Long tick count at [1]; other types
        // fail the casts. The count is divided by 20 to turn ticks into seconds.
        if (in.next != null) {
            season.addProperty("next", (String) in.next[0]);
            season.addProperty("inSeconds", ((Long) in.next[1]) / 20L);
        }
        o.add("season", season);
        JsonArray lines = new JsonArray();
        for (String l : text(in)) lines.add(l);
        o.add("text", lines);
        return o;
    }

    /** Signed distance (blocks) from the nearest cold or occluded front to (x, z); NaN if none. */
    private static double coldDistance(List<Front> fronts, double x, double z, long t) {
        double best = Double.NaN;
        for (Front f : fronts) {
            // Fronts born after t do not exist yet at that time. Only cold and occluded fronts
            // count. The comparison keeps the sign of the nearest distance, so callers can tell
            // which side the point is on.
            if (f.born > t) continue;
            if (f.type != Front.Type.COLD && f.type != Front.Type.OCCLUDED) continue;
            double d = f.signedDistance(x, z, t);
            if (Double.isNaN(best) || Math.abs(d) < Math.abs(best)) best = d;
        }
        return best;
    }

    /**
     * Storm-risk category at one point. Severe weather lives on air-mass
     * boundaries (cold-front bands); over warm sea surfaces deep instability
     * yields tropical systems.
     */
    static int risk(Input in, double x, double z, long t, double tempC,
                    double cape, double lift, double groundC, boolean sea) {
        SeasonProfile p = in.profile;

        // Tropical systems: warm ocean, deep instability, tropical seasons only.
        if (sea && groundC >= 12.5 && (p.hurricanesPerDay > 0 || p.tropicalStormsPerDay > 0)
                && cape >= 1200.0) return TROPICAL;

        // near uses either side within 2600 blocks; the supercell zone below only counts the
        // positive side between 600 and 2600.
        double d = coldDistance(in.fronts, x, z, t);
        boolean near = !Double.isNaN(d) && Math.abs(d) < 2600;

        // Winter storm: cold air (land or sea) under lift or near a front, only
        // where the season produces snowstorms.
        if (tempC <= 0.5 && p.snowstormsPerDay > 0 && (near || lift > 1.0)) return WINTER;

        // Warm-season convection: needs the frontal zone.
        double shear = Climate.shear(in.fronts, x, z, t);
        boolean supercellZone = !Double.isNaN(d) && d > 600 && d < 2600 && p.tornadoesPerDay > 0;
        // Checks run from most to least severe, and the first match wins. For example, cape 3200
        // with shear 1.1 at d = 1000 fails HIGH and returns MODERATE. TROPICAL and WINTER are
        // tested earlier, so they take precedence over every convective category.
        if (supercellZone && cape >= 3600 && shear >= 1.2) return HIGH;
        if (supercellZone && cape >= 3000 && shear >= 1.0) return MODERATE;
        if (supercellZone && cape >= 2300 && shear >= 0.8) return ENHANCED;
        if (supercellZone && cape >= 1500 && shear >= 0.5) return SLIGHT;

        // Marginal risk near a front; plain thunder needs only instability and lift.
        if (near && cape >= 1000 && shear >= 0.3) return MARGINAL;
        if (cape >= 500 && lift > 1.0) return THUNDER;
        return NONE;
    }

    // ==================================================================== days

    /** Inputs for the daily outlook, gathered by the engine. */
    record DaysInput(
            long now,
            Seasons.Clock clock,
            List<Front> fronts,
            List<Pressure.High> highs,
            List<WeatherState.AirEvent> events,
            Map<String, float[]> grounds,
            float[] humid,
            byte[] land,
            int x0, int z0, int cell, int nx, int nz,
            Map<String, SeasonProfile> profiles,
            double spawnX, double spawnZ) {}

    /**
     * The extended outlook: one frame per whole game day up to the end of the
     * sub-season, at least 1 and at most 15 days.
     */
    static JsonObject buildDays(DaysInput in) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("updated", System.currentTimeMillis() / 1000L);
        o.addProperty("tick", in.now);

        JsonObject g = new JsonObject();
        g.addProperty("x0", in.x0);
        g.addProperty("z0", in.z0);
        g.addProperty("cell", in.cell);
        g.addProperty("nx", in.nx);
        g.addProperty("nz", in.nz);
        o.add("grid", g);

        // Without a clock, the horizon is assumed to be 72000 ticks, which is three days.
        long end = in.clock == null ? in.now + 72000L
                : in.clock.seasonEnd();
        // Whole days of 24000 ticks, clamped to 1..15. For example, 50000 ticks left gives
        // floor(2.08) = 2, and a season end already passed still gives 1.
        int days = (int) Math.max(1, Math.min(15, Math.floor((end - in.now) / 24000.0)));
        o.addProperty("seasonEndsInTicks", end - in.now);

        Base64.Encoder b64 = Base64.getEncoder();
        JsonArray frames = new JsonArray();
        JsonArray lines = new JsonArray();
        int n = in.nx * in.nz;
        // Row-major index of the cell holding spawn; the daily text line is written only when it
        // falls inside 0..n-1.
        int sc = Mth.m_14107_((in.spawnX - in.x0) / in.cell);
        int sr = Mth.m_14107_((in.spawnZ - in.z0) / in.cell);
        int si = sc < 0 || sr < 0 || sc >= in.nx || sr >= in.nz ? -1 : sc + sr * in.nx;

        for (int d = 1; d <= days; d++) {
            // Frame d is evaluated exactly d game days after now.
            long t = in.now + d * WeatherEngine.DAY;
            String sub = in.clock == null ? "MID_SUMMER" : in.clock.subAt(t);
            // The ground field and profile follow the sub-season in force at time t, so frames
            // that cross a season boundary switch climate. A missing profile falls back to a
            // default SeasonProfile.
            float[] ground = in.grounds.get(sub);
            SeasonProfile p = in.profiles.getOrDefault(sub, new SeasonProfile());
            // One view per day: all the meteorology evaluated at forecast time t,
            // with that day's climate as ground truth too.
            Input view = new Input(t, in.fronts, in.highs, in.events, ground, in.humid, in.land,
                    in.x0, in.z0, in.cell, in.nx, in.nz, p, sub, null, in.spawnX, in.spawnZ);

            // The frontal and pressure inputs are the same lists as for the stepped outlook,
            // evaluated further ahead.
            List<Pressure.Centre> cs = Pressure.centres(in.fronts, in.highs, t);
            double heat = Climate.heatLoad(in.events, t);
            byte[] temp = new byte[n];
            byte[] cape = new byte[n];
            byte[] risk = new byte[n];
            for (int i = 0; i < n; i++) {
                double x = in.x0 + (i % in.nx) * (double) in.cell + in.cell / 2.0;
                double z = in.z0 + (i / in.nx) * (double) in.cell + in.cell / 2.0;
                double c = ground[i] + Climate.anomalyC(in.fronts, in.events, cs, x, z, t);
                double lift = Climate.lift(in.fronts, cs, x, z, t);
                double k = Climate.capeOf(c, in.humid[i], lift, heat);
                temp[i] = (byte) Mth.m_14036_(Math.round((c + 40.0) * 2), 0.0F, 255.0F);
                cape[i] = (byte) Mth.m_14036_(Math.round(k / 20.0), 0.0F, 255.0F);
                // Passes the per-day view, so that risk() reads that day's profile rather than the
                // current one.
                risk[i] = (byte) risk(view, x, z, t, c, k, lift, ground[i], in.land[i] == 0);
            }

            JsonObject f = new JsonObject();
            f.addProperty("day", d);
            // Lead in seconds: one game day is 24000 / 20 = 1200 s.
            f.addProperty("lead", d * WeatherEngine.DAY / 20L);
            f.addProperty("sub", sub);
            f.addProperty("temp", b64.encodeToString(temp));
            f.addProperty("cape", b64.encodeToString(cape));
            f.addProperty("risk", b64.encodeToString(risk));
            f.add("pressure", MapExport.centresJson(cs));
            frames.add(f);

            // One daily line at spawn.
            if (si >= 0 && si < n) {
                // The spawn line recomputes temperature at the exact spawn point, but takes the
                // risk from the byte already stored for spawn's cell.
                double c = ground[si] + Climate.anomalyC(in.fronts, in.events, cs, in.spawnX, in.spawnZ, t);
                double hpa = Pressure.at(cs, in.spawnX, in.spawnZ);
                int r = risk[si];
                StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                        "Day %d (%s): %.0f°C, %.0f hPa%s",
                        d, pretty(sub), c, hpa,
                        hpa >= 1022 ? " (high: dry, calm)" : hpa <= 1002 ? " (low: wet, windy)" : ""));
                if (r > NONE) sb.append(", storm risk ").append(RISK_NAMES[r]);
                for (WeatherState.AirEvent e : in.events) {
                    // Only events whose anomaly at t has a magnitude of at least 1 °C are
                    // mentioned; any kind other than "heat_wave" is described as a cold snap.
                    double a = e.now(t);
                    if (Math.abs(a) >= 1.0) sb.append(String.format(Locale.ROOT,
                            ", %s %+.0f°C", e.kind.equals("heat_wave") ? "heat wave" : "cold snap", a));
                }
                lines.add(sb.append('.').toString());
            }
        }
        o.add("days", frames);

        // Fronts as seen now.
        JsonArray fronts = new JsonArray();
        // As in build(), fronts are exported once at the current tick.
        for (Front f : in.fronts) fronts.add(MapExport.frontJson(f, in.now));
        o.add("fronts", fronts);
        o.add("text", lines);
        return o;
    }

    /**
     * Indexed by the risk codes 0..8 defined above.
     */
    static final String[] RISK_NAMES = {"none", "general thunder", "marginal", "slight", "enhanced",
            "moderate", "high", "tropical cyclone", "winter storm"};

    /**
     * Eight 45° sectors clockwise from north; a bearing is mapped with round(deg / 45) % 8, so
     * 350° gives round(7.78) = 8 and then 0, which is N.
     */
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Writes the spawn-centred sentences in a fixed order: front arrivals, pressure and its
     * tendency, strong centres, the temperature timeline, storm risk, air-mass events, front
     * meetings, then the season note.
     */
    private static List<String> text(Input in) {
        List<String> out = new ArrayList<>();
        double sx = in.spawnX;
        double sz = in.spawnZ;
        // The outlook ends at the longest lead: 7200 s * 20 = 144000 ticks after now.
        long end = in.now + LEADS[LEADS.length - 1] * 20L;

        // --- when does each front reach spawn? --------------------------------
        for (Front f : in.fronts) {
            // A front is mentioned only if its band crosses spawn within (now, end]. The tick
            // difference divided by 1200 gives whole minutes.
            long when = arrival(f, sx, sz, in.now, end);
            if (when < 0) continue;
            // The bearing of the reversed direction is used, so the compass word names the
            // side the front comes from.
            double deg = (Math.toDegrees(Math.atan2(-f.dirX(), f.dirZ())) + 360) % 360;
            String from = COMPASS[(int) Math.round(deg / 45.0) % 8];
            String what = switch (f.type) {
                case COLD -> "Cold front";
                case WARM -> "Warm front";
                case OCCLUDED -> "Occluded front";
                case STATIONARY -> "Stalled front";
            };
            String effect = switch (f.type) {
                case COLD -> String.format(Locale.ROOT, ", then ~%.0f°C colder",
                        9.0 * f.strength);
                case WARM -> String.format(Locale.ROOT, ", then ~%.0f°C warmer",
                        5.0 * f.strength);
                default -> "";
            };
            out.add(String.format(Locale.ROOT, "%s from the %s reaches spawn in ~%d min"
                            + " (strength %.1f)%s.",
                    what, from, (when - in.now) / 1200, f.strength, effect)
                    + (f.born > in.now ? " (not on the map yet)" : ""));
        }
        // --- pressure at spawn and its tendency -------------------------------
        int i = sampleIndex(in, sx, sz);
        // Pressure now and at the 2 h horizon drive both the tendency and the list of centres.
        List<Pressure.Centre> csNow = Pressure.centres(in.fronts, in.highs, in.now);
        List<Pressure.Centre> cs2h = Pressure.centres(in.fronts, in.highs, end);
        double pNow = Pressure.at(csNow, sx, sz);
        double p2h = Pressure.at(cs2h, sx, sz);
        // The change is classified from largest to smallest; for example, 1012 hPa falling to 1005
        // is a change of -7, which reads "falling fast: stormy".
        String tend = p2h - pNow <= -6 ? "falling fast: stormy"
                : p2h - pNow <= -2 ? "falling: unsettled"
                : p2h - pNow >= 6 ? "rising fast: clearing, windy"
                : p2h - pNow >= 2 ? "rising: settling" : "steady";
        out.add(String.format(Locale.ROOT, "Pressure at spawn %.0f hPa now, %.0f hPa in 2 h (%s).",
                pNow, p2h, tend));

        // Strong centres within 9000 blocks of spawn in 2 h.
        for (Pressure.Centre c : cs2h) {
            double dx = c.x() - sx;
            double dz = c.z() - sz;
            double dist = Math.hypot(dx, dz);
            // Skips centres further than 9000 blocks, and centres whose signed hPa value is
            // smaller than 6 in magnitude; a positive value is treated as a high.
            if (dist > 9000 || Math.abs(c.hPa()) < 6) continue;
            // Distances are rounded to the nearest 100 blocks: 4260 gives round(42.6) * 100 =
            // 4300.
            String where = dist < 1500 ? "over spawn"
                    : String.format(Locale.ROOT, "%d blocks %s of spawn", Math.round(dist / 100) * 100,
                    COMPASS[(int) Math.round((Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360 / 45.0) % 8]);
            out.add(String.format(Locale.ROOT, "In 2 h: a %s of %.0f hPa %s%s.",
                    c.hPa() > 0 ? "high" : "low",
                    Pressure.at(cs2h, c.x(), c.z()), where,
                    c.hPa() > 0
                            ? c.warmthC() > 1 ? " (warm, dry, calm)"
                            : c.warmthC() < -1 ? " (clear and cold)" : " (dry, calm)"
                            : " (cloud, rain, wind)"));
        }

        // --- spawn temperature timeline ---------------------------------------
        if (i >= 0) {
            // The timeline and storm lines need spawn inside the grid; sampleIndex returns -1 when
            // it is not.
            double now = in.ground[i] + Climate.anomalyC(in.fronts, in.events, csNow, sx, sz, in.now);
            StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "Spawn: %.0f°C now", now));
            for (int lead : new int[]{1800, 7200}) {
                long t = in.now + lead * 20L;
                double c = in.ground[i] + Climate.anomalyC(in.fronts, in.events,
                        Pressure.centres(in.fronts, in.highs, t), sx, sz, t);
                sb.append(String.format(Locale.ROOT, ", %.0f°C in %s", c,
                        lead >= 3600 ? (lead / 3600) + " h" : (lead / 60) + " min"));
            }
            out.add(sb.append('.').toString());

            // Storm risk at spawn, most severe category and when.
            int worst = 0;
            int at = 0;
            // Because of the strict > test, the earliest lead keeps a tie. Ranking uses the
            // numeric codes, so WINTER (8) and TROPICAL (7) outrank HIGH (6).
            for (int lead : LEADS) {
                long t = in.now + lead * 20L;
                List<Pressure.Centre> cl = Pressure.centres(in.fronts, in.highs, t);
                double c = in.ground[i] + Climate.anomalyC(in.fronts, in.events, cl, sx, sz, t);
                double lift = Climate.lift(in.fronts, cl, sx, sz, t);
                double k = Climate.capeOf(c, in.humid[i], lift, Climate.heatLoad(in.events, t));
                int r = risk(in, sx, sz, t, c, k, lift, in.ground[i], in.land[i] == 0);
                if (r > worst) {
                    worst = r;
                    at = lead;
                }
            }
            out.add(worst == NONE ? "No storm risk at spawn in the next 2 h."
                    : String.format(Locale.ROOT, "Storm risk at spawn: %s, around %d min from now.",
                    RISK_NAMES[worst], at / 60));
        }

        // --- air-mass events ---------------------------------------------------
        for (WeatherState.AirEvent e : in.events) {
            // An event still in the future with a negligible anomaly is skipped; one that has
            // started is always listed, even when its anomaly is small.
            double c = e.now(in.now);
            if (Math.abs(c) < 0.1 && e.start > in.now) continue;
            out.add(String.format(Locale.ROOT, "%s: %+.0f°C, ends in ~%d min.",
                    e.kind.equals("heat_wave") ? "Heat wave" : "Cold snap", c,
                    Math.max(0L, e.end - in.now) / 1200));
        }

        // --- collisions near spawn within the outlook ---------------------------
        double[][] box = {{in.x0, in.z0}, {in.x0 + (double) in.nx * in.cell,
                in.z0 + (double) in.nz * in.cell}};
        // At most two meeting lines are written, taken from the earliest leads that have one.
        int said = 0;
        for (int lead : LEADS) {
            if (said >= 2) break;
            long t = in.now + lead * 20L;
            Collisions.Point best = null;
            // Only meeting points closer than 7000 blocks to spawn qualify; the nearest one at
            // each lead is kept.
            double bd = 7000;
            for (Collisions.Point c : Collisions.find(in.fronts, box, t)) {
                double d = Math.hypot(c.x() - sx, c.z() - sz);
                if (d < bd) {
                    bd = d;
                    best = c;
                }
            }
            if (best != null) {
                // Verdict for the meeting point: storms likely, snow bands or nothing.
                int k2 = sampleIndex(in, best.x(), best.z());
                String cape = "";
                if (k2 >= 0) {
                    List<Pressure.Centre> cc = Pressure.centres(in.fronts, in.highs, t);
                    double tc = in.ground[k2] + Climate.anomalyC(in.fronts, in.events, cc, best.x(), best.z(), t);
                    double kk = Climate.capeOf(tc, in.humid[k2],
                            Climate.lift(in.fronts, cc, best.x(), best.z(), t), Climate.heatLoad(in.events, t));
                    // Storms need CAPE of at least 900 and at least 8 °C; below 1 °C the point
                    // gets snow bands, and anything else gets no verdict.
                    cape = kk >= 900 && tc >= 8 ? String.format(Locale.ROOT, ": storms likely (CAPE %.0f)", kk)
                            : tc < 1 ? ": snow bands" : "";
                }
                double dx = best.x() - sx;
                double dz = best.z() - sz;
                out.add(String.format(Locale.ROOT, "In ~%d min two systems' fronts meet %d blocks %s of spawn%s.",
                        lead / 60, Math.round(bd / 100) * 100,
                        COMPASS[(int) Math.round((Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360 / 45.0) % 8],
                        cape));
                said++;
            }
        }

        // --- the sub-season boundary --------------------------------------------
        if (in.next != null) {
            // Ticks divided by 1200 give minutes.
            out.add(String.format(Locale.ROOT, "%s begins in ~%d min.",
                    pretty((String) in.next[0]), ((Long) in.next[1]) / 1200));
        }
        out.add(String.format(Locale.ROOT,
                "This sub-season allows up to %.2f tornadoes, %.2f hurricanes, %.2f severe storms and %.2f snowstorms a day.",
                in.profile.tornadoesPerDay, in.profile.hurricanesPerDay,
                in.profile.severeStormsPerDay, in.profile.snowstormsPerDay));
        return out;
    }

    /**
     * Lower-cases the id, replaces underscores with spaces and capitalises the first character, so
     * "MID_SUMMER" becomes "Mid summer".
     */
    private static String pretty(String id) {
        String s = id.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Floors each axis separately and rejects anything outside the grid, so points left of or
     * above the origin return -1 instead of wrapping.
     */
    private static int sampleIndex(Input in, double x, double z) {
        int i = Mth.m_14107_((x - in.x0) / in.cell);
        int j = Mth.m_14107_((z - in.z0) / in.cell);
        if (i < 0 || j < 0 || i >= in.nx || j >= in.nz) return -1;
        return j * in.nx + i;
    }

    /** First tick in (from, to] at which the front's band reaches (x, z); -1 if not. */
    static long arrival(Front f, double x, double z, long from, long to) {
        // Scanning starts no earlier than the front's birth.
        long t0 = Math.max(from, f.born);
        if (t0 > to) return -1; // front only appears after the range
        double prev = f.signedDistance(x, z, t0);
        // Only a point on the positive side can be reached; a point already at or past the band
        // reports no arrival.
        if (prev <= 0) return -1;
        // Coarse scan in 200-tick steps until the signed distance first becomes non-positive.
        long step = 200;
        for (long t = t0 + step; t <= to; t += step) {
            double d = f.signedDistance(x, z, t);
            if (d <= 0) {
                // bisect (t-step, t]
                long a = t - step;
                long b = t;
                // Eight halvings shrink the 200-tick bracket to about one tick. The invariant is
                // that a stays on the positive side and b does not.
                for (int k = 0; k < 8; k++) {
                    long m = (a + b) / 2;
                    if (f.signedDistance(x, z, m) > 0) a = m;
                    else b = m;
                }
                // b is the earliest found tick at which the band has reached the point.
                return b;
            }
        }
        return -1;
    }
}
