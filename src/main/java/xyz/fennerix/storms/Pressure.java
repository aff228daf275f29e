/*
 * Models sea-level pressure as a list of Gaussian centres and evaluates that list at any spot.
 * centres turns front systems and live highs into centres for one tick, cached per tick and state;
 * at, parts, wind, anomalyC, lift and highness all walk that list with one weight function, so a
 * centre's radius governs every derived quantity alike. gradient and wind differentiate exactly
 * what at sums, soft caps included, so the wind agrees with the pressure map. High is the one
 * stored record and round-trips through a CompoundTag.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Sea-level pressure as a field of soft Gaussian centres: lows derived from the
 * front systems, drifting highs, and (added by callers) tropical lows. From the
 * same field come the pressure at a spot, its gradient, the wind it implies, a
 * temperature anomaly, a rain lift factor and a pressure trend label.
 */
final class Pressure {

    private Pressure() {}

    /** Base sea-level pressure in hPa, and the scale from gradient to wind speed. */
    static final double BASE = 1013;
    static final double WIND_PER_GRADIENT = 17_500;
    /** Share of the gradient that turns the wind inward, across the isobars. */
    static final double INFLOW = 0.35;

    /** Knee and cap of the soft saturation for summed high and low anomalies. */
    static final double HIGH_KNEE = 25, HIGH_CAP = 42;
    /**
     * Lows saturate later and lower than highs: summed lows can pull pressure up to 60 hPa below
     * BASE, while summed highs add at most 42.
     */
    static final double LOW_KNEE = 30, LOW_CAP = 60;
    /** Knee and cap of the soft saturation for the non-tropical wind speed. */
    static final double WIND_KNEE = 55, WIND_CAP = 85;

    /** Identity up to the knee, then approaches the cap along a tanh curve. */
    static double soft(double anomaly, double knee, double cap) {
        // Continuous with slope 1 at the knee and never quite reaching the cap; cap must differ
        // from knee or the division fails. Example: soft(30, 25, 42) = 25 + 17·tanh(5/17) ≈ 29.86.
        return anomaly <= knee ? anomaly : knee + (cap - knee) * Math.tanh((anomaly - knee) / (cap - knee));
    }

    /** Derivative of {@link #soft} with respect to the anomaly. */
    static double softSlope(double anomaly, double knee, double cap) {
        if (anomaly <= knee) return 1;
        double t = Math.tanh((anomaly - knee) / (cap - knee));
        return 1 - t * t;
    }

    /** Knee and cap of the soft saturation for summed warmth from highs, in °C. */
    static final double WARMTH_KNEE = 8, WARMTH_CAP = 12;

    /**
     * A pressure centre at one moment.
     *
     * @param kind    "high", "low" or "tropical"; tropical centres bypass the
     *                saturation applied to highs and lows
     * @param warmthC temperature anomaly a high brings, weighted like its pressure
     */
    record Centre(int id, String kind, double x, double z, double vx, double vz,
                  double hPa, double radius, double warmthC) {}

    /** A high-pressure area moving in a straight line along its heading at a fixed speed. */
    static final class High {
        int id;
        /**
         * Position at tick born; at() derives the current position from it, so x0 and z0 stay
         * fixed as the high moves.
         */
        double x0, z0;
        float heading;
        double speed;
        double peak, radius;
        double warmthC;
        long born, dies;

        /**
         * Unit direction of travel: heading 0 moves toward +z, heading 90 toward −x.
         */
        double dirX() { return -Math.sin(Math.toRadians(heading)); }
        double dirZ() { return Math.cos(Math.toRadians(heading)); }

        /** Ramp up over its first fifth, cruise, then decay away along the last quarter —
         * a center never just pops out of existence. */
        double strength(long now) {
            if (now < born || now >= dies) return 0;
            // The max guards against dies equal to born. Example with born 0, dies 1000: tick 100
            // gives a = 0.1 and strength 0.65, tick 900 gives a = 0.9 and strength 0.4; the three
            // pieces meet at 1 for a = 0.2 and 0.75.
            double a = (double) (now - born) / Math.max(1, dies - born);
            return a < 0.2 ? 0.3 + 0.7 * a / 0.2 : a > 0.75 ? 1 - (a - 0.75) / 0.25 : 1;
        }
        Centre at(long now) {
            double travelled = speed * (now - born);
            return new Centre(id, "high", x0 + dirX() * travelled, z0 + dirZ() * travelled,
                    dirX() * speed, dirZ() * speed, peak * strength(now), radius, warmthC * strength(now));
        }
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128347_("x0", x0); tag.m_128347_("z0", z0); tag.m_128350_("heading", heading); tag.m_128347_("speed", speed);
            tag.m_128347_("peak", peak); tag.m_128347_("radius", radius); tag.m_128347_("warmth", warmthC);
            tag.m_128356_("born", born); tag.m_128356_("dies", dies);
            return tag;
        }
        static High load(CompoundTag tag) {
            High high = new High();
            high.id = tag.m_128451_("id");
            high.x0 = tag.m_128459_("x0"); high.z0 = tag.m_128459_("z0");
            high.heading = tag.m_128457_("heading"); high.speed = tag.m_128459_("speed");
            high.peak = tag.m_128459_("peak"); high.radius = tag.m_128459_("radius");
            high.warmthC = tag.m_128459_("warmth");
            high.born = tag.m_128454_("born"); high.dies = tag.m_128454_("dies");
            return high;
        }
        /**
         * Copies through save and load, so a field missing from either is dropped from the copy.
         */
        High copy() { return load(save()); }
    }

    /** The centres at a tick: one low per front system (taken from its warm front if it
     * has one, else its cold or occluded front), deepening early in its life and filling
     * late, plus every high that is alive. */
    static List<Centre> centres(List<Front> fronts, List<High> highs, long now) {
        List<Centre> out = new ArrayList<>();
        // Groups fronts by system id; insertion order keeps the output order stable from tick to
        // tick. Only born is checked here, so a front past dies still yields a low, held at the
        // fill floor.
        Map<Integer, List<Front>> systems = new LinkedHashMap<>();
        for (Front f : fronts) {
            if (f.born <= now) systems.computeIfAbsent(f.system, k -> new ArrayList<>()).add(f);
        }
        for (List<Front> fs : systems.values()) {
            Front warm = null, cold = null, other = null;
            for (Front f : fs) {
                if (f.type == Front.Type.WARM) warm = f;
                else if (f.type == Front.Type.COLD || f.type == Front.Type.OCCLUDED) cold = f;
                else other = f;
            }
            // Systems with neither a warm nor a cold/occluded front get no low.
            if (other != null && warm == null && cold == null) continue;
            Front on = warm != null ? warm : cold;
            if (on == null) continue;
            boolean pair = warm != null || cold.type == Front.Type.OCCLUDED;
            double life = Math.max(1, on.dies - on.born);
            double a = (now - on.born) / life;
            // Grows from 0.45 of full depth at birth to 1 at 15% of life; a = 0.075 gives 0.725.
            double grow = a < 0.15 ? 0.45 + 0.55 * a / 0.15 : 1;
            double fill = cold != null && cold.type == Front.Type.OCCLUDED ? 0.75 : 1;
            // Filling starts at 60% of life: a = 0.8 multiplies by 0.5, and from about a = 0.86 on
            // the factor stays at its 0.35 floor.
            if (a > 0.6) fill *= Math.max(0.35, 1 - (a - 0.6) / 0.4);
            double strength = cold != null ? cold.strength : on.strength / 0.8;
            // Example: a pair with strength 0.5 and depthScale 1 gives −15 hPa, a lone front −10;
            // at a = 0.8 without occlusion the pair's centre becomes −15 · 1 · 0.5 = −7.5 hPa.
            double depth = pair ? -(8 + 14 * strength) : -(6 + 8 * strength);
            depth *= on.depthScale;
            // A lone front's low sits 7000 blocks further along the front; a pair's sits
            // at the low point itself. Velocity comes from the position 200 ticks later.
            double lat = on.lowAt(now) + (pair ? 0 : 7000);
            double[] p = on.pointAt(lat, now);
            // The same low point 200 ticks ahead gives the velocity as a forward difference per
            // tick.
            double[] q = on.pointAt(on.lowAt(now + 200) + (pair ? 0 : 7000), now + 200);
            out.add(new Centre(on.system, "low", p[0], p[1],
                    (q[0] - p[0]) / 200, (q[1] - p[1]) / 200,
                    depth * grow * fill, pair ? 5200 : 6500, 0));
        }
        for (High h : highs) {
            if (now >= h.born && now < h.dies) out.add(h.at(now));
        }
        return out;
    }

    /** The last computed centre list, reused while the tick and the state are unchanged. */
    private static List<Centre> cached = List.of();
    private static long cachedAt = Long.MIN_VALUE;
    private static WeatherState cachedFor;

    static List<Centre> centres(WeatherState state, long now) {
        // The state is compared by identity and the tick by value, so an in-place change to the
        // same state within one tick is only seen after forget(). The returned list is shared;
        // callers that add centres copy it first, as Radar does.
        if (now != cachedAt || state != cachedFor) {
            cached = centres(state.fronts, state.highs, now);
            cachedAt = now;
            cachedFor = state;
        }
        return cached;
    }

    /** Invalidates the cache so the next call recomputes the centres. */
    static void forget() { cachedAt = Long.MIN_VALUE; }

    /** Gaussian weight a centre projects onto a spot — 0 past 3 radii, 1 at its heart. */
    private static double weight(Centre c, double x, double z) {
        double dx = x - c.x, dz = z - c.z;
        // Distance squared in units of the radius: at one radius the weight is e^−1 ≈ 0.37, at two
        // about 0.018, and beyond three it is cut to 0.
        double r2 = (dx * dx + dz * dz) / (c.radius * c.radius);
        return r2 > 9 ? 0 : Math.exp(-r2);
    }

    private static boolean tropical(Centre c) { return "tropical".equals(c.kind); }

    /** Sea-level pressure at a spot: summed highs and summed lows are each soft-capped,
     * tropical centres are added on top without a cap. */
    static double at(List<Centre> centres, double x, double z) {
        double hi = 0, lo = 0, cyclones = 0;
        for (Centre c : centres) {
            double w = weight(c, x, z), v = c.hPa * w;
            if (tropical(c)) cyclones += v;
            else if (v > 0) hi += v;
            else lo -= v;
        }
        // Example: two −20 hPa lows overlapping at their hearts give lo = 40 and soft(40, 30, 60)
        // ≈ 39.6, so the pressure is about 973.4 rather than 973.
        return BASE + soft(hi, HIGH_KNEE, HIGH_CAP) - soft(lo, LOW_KNEE, LOW_CAP) + cyclones;
    }

    /** Pressure gradient at a spot, in hPa per block. */
    static double[] gradient(List<Centre> centres, double x, double z) {
        double[] g = parts(centres, x, z);
        return new double[] { g[0] + g[2], g[1] + g[3] };
    }

    /**
     * {@link #gradient} split into the soft-capped high/low part (indices 0 and 1) and
     * the uncapped tropical part (indices 2 and 3).
     */
    private static double[] parts(List<Centre> centres, double x, double z) {
        double hi = 0, lo = 0, hx = 0, hz = 0, lx = 0, lz = 0, tx = 0, tz = 0;
        for (Centre c : centres) {
            double w = weight(c, x, z);
            if (w == 0) continue;
            // The derivative of hPa·exp(−r²/R²) along each axis is −2·hPa·w/R² times the offset
            // from the centre, so k times dx and dz is each centre's share of the gradient.
            double k = -2 * c.hPa * w / (c.radius * c.radius);
            if (tropical(c)) { tx += k * (x - c.x); tz += k * (z - c.z); continue; }
            if (c.hPa > 0) { hi += c.hPa * w; hx += k * (x - c.x); hz += k * (z - c.z); }
            else { lo -= c.hPa * w; lx += k * (x - c.x); lz += k * (z - c.z); }
        }
        // Chain rule: each summed gradient is scaled by the slope of its cap at the current sum,
        // matching at. For lows the two minus signs in at cancel, so sl·lx enters with a plus.
        double sh = softSlope(hi, HIGH_KNEE, HIGH_CAP), sl = softSlope(lo, LOW_KNEE, LOW_CAP);
        return new double[] { sh * hx + sl * lx, sh * hz + sl * lz, tx, tz };
    }

    /** The wind at a spot: the gradient rotated to flow along the isobars with an inward
     * component, its speed soft-capped; the tropical part is added afterwards uncapped. */
    static double[] wind(List<Centre> centres, double x, double z) {
        double[] g = parts(centres, x, z);
        // u and v are the gradient turned a quarter turn, (gz, −gx), plus INFLOW times the
        // downhill direction. Example: gradient (0.001, 0) gives u = −6.125 and v = −17.5, a speed
        // of about 18.5.
        double u = (g[1] - INFLOW * g[0]) * WIND_PER_GRADIENT;
        double v = (-g[0] - INFLOW * g[1]) * WIND_PER_GRADIENT;
        double s = Math.hypot(u, v);
        if (s > WIND_KNEE) {
            // Scales the vector so only its length is capped: a speed of 70 becomes 55 +
            // 30·tanh(0.5) ≈ 68.9.
            double f = soft(s, WIND_KNEE, WIND_CAP) / s;
            u *= f; v *= f;
        }
        // The tropical part goes through the same rotation but no cap, so the total can exceed
        // WIND_CAP.
        return new double[] { u + (g[3] - INFLOW * g[2]) * WIND_PER_GRADIENT,
                              v + (-g[2] - INFLOW * g[3]) * WIND_PER_GRADIENT };
    }

    /** °C the field adds to a spot's temperature: soft-capped warmth from highs, minus up
     * to one degree of cloud cooling per low, scaled by its depth. */
    static double anomalyC(List<Centre> centres, double x, double z) {
        double warm = 0, cloud = 0;
        for (Centre c : centres) {
            double w = weight(c, x, z);
            if (w == 0) continue;
            // Positive centres add weighted warmth; negative ones, tropical lows included, cool by
            // up to 1 °C each: a −10 hPa low at its heart gives −0.5 °C.
            if (c.hPa > 0) warm += w * c.warmthC;
            else cloud -= w * Math.min(1, -c.hPa / 20);
        }
        return Math.signum(warm) * soft(Math.abs(warm), WARMTH_KNEE, WARMTH_CAP) + cloud;
    }

    /** Lift multiplier for rain at a spot (1 = neutral): each low raises it by up to 25%,
     * each high lowers it by up to 30%, and the factors multiply. */
    static double lift(List<Centre> centres, double x, double z) {
        double l = 1;
        for (Centre c : centres) {
            double w = weight(c, x, z);
            if (w == 0) continue;
            // Each factor lies between 0.7 and 1.25, so the product stays positive. Example: a −11
            // hPa low and a 20 hPa high, both at their hearts, give 1.125 · 0.7 ≈ 0.79.
            l *= c.hPa < 0
                ? 1 + 0.25 * w * Math.min(1, -c.hPa / 22)
                : 1 - 0.30 * w * Math.min(1, c.hPa / 20);
        }
        return l;
    }

    /** "rising fast" / "rising" / "steady" / "falling" / "falling fast". */
    static String trend(double dhPa) {
        return dhPa >= 1.5 ? "rising fast" : dhPa >= 0.4 ? "rising"
                : dhPa <= -1.5 ? "falling fast" : dhPa <= -0.4 ? "falling" : "steady";
    }

    /** How strongly a spot is under a high, 0 to 1: the largest weighted strength of any
     * single high, reaching full strength at 20 hPa. */
    static double highness(List<Centre> centres, double x, double z) {
        double h = 0;
        for (Centre c : centres) {
            // Takes the maximum, not the sum, so overlapping highs never exceed the strongest one;
            // a 10 hPa high one radius away gives about 0.18.
            if (c.hPa > 0) h = Math.max(h, weight(c, x, z) * Math.min(1, c.hPa / 20));
        }
        return h;
    }
}
