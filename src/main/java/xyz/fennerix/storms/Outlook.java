/*
 * Scores three sources into a Coming with severity 0–1 and the ticks until arrival: planned or
 * active plans, fronts timed by Forecast.arrival, and the worst storm stage nearby. It keeps the
 * one with the highest urgency. A held value overrides the whole calculation for every caller
 * until it is cleared with hold(null).
 */
package xyz.fennerix.storms;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;

/**
 * Works out the most urgent notable weather coming to a place within a horizon:
 * planned storms, approaching fronts and storms already nearby.
 */
public final class Outlook {
    private Outlook() {}

    /** inTicks: ticks until it involves the place. */
    public record Coming(double severity, long inTicks, String what) {
        public static final Coming NOTHING = new Coming(0, 0, "nothing");
    }

    /** When set, coming() returns this instead of working it out. */
    private static Coming held;
    public static void hold(Coming c) { held = c; }
    public static boolean isHeld() { return held != null; }

    /** Most urgent coming thing within the horizon for (x,z). */
    public static Coming coming(ServerLevel level,
                                double x, double z, long horizon) {
        if (held != null) return held;
        long now = level.m_46467_();
        Coming worst = Coming.NOTHING;
        double worstU = 0;
        // planned storms near this place
        for (Plans.Plan p : Plans.copies()) {
            if (!"planned".equals(p.status) && !"active".equals(p.status)) continue;
            // Plans farther away than 1.5 × size + 100 are ignored.
            if (p.distance(x, z) > p.size() * 1.5 + 100) continue;
            // Time until arrival is the plan's start plus the travel time to the nearest point.
            // Speed is floored at 1e-6 to avoid dividing by zero.
            long inTicks = p.begin(now) + (long) (p.nearest(x, z) / Math.max(1e-6, p.speed))
                - now;
            // A plan that reached the place up to 600 ticks ago still counts and is reported as 0
            // ticks away.
            if (inTicks < -600 || inTicks > horizon) continue;
            // For example, a peak of 5 gives severity 0.85; any severity is capped at 1.
            double severity = "snowstorm".equals(p.kind) ? 0.45 : clamp(0.25 + 0.12 * p.peak());
            Coming c = new Coming(severity, Math.max(0, inTicks),
                p.label().toLowerCase(Locale.ROOT) + " (planned)");
            double u = urgency(c, horizon);
            if (u > worstU) { worstU = u; worst = c; }
        }
        var state = WeatherState.get(level);
        for (Front f : state.fronts) {
            long arrival = Forecast.arrival(f, x, z, now, now + horizon);
            if (arrival < 0) continue;
            double k = f.type == Front.Type.COLD ? 1.0
                : f.type == Front.Type.OCCLUDED ? 0.8 : 0.5;
            // A cold front of strength 1 scores 0.6; a warm or stationary front of the same
            // strength scores 0.3.
            Coming c = new Coming(clamp(k * (0.25 + 0.35 * f.strength)), arrival - now,
                f.type.name().toLowerCase(Locale.ROOT) + " front");
            double u = urgency(c, horizon);
            if (u > worstU) { worstU = u; worst = c; }
        }
        int stage = StormsApi.worstStageNear(level, x, z, 1200);
        if (stage >= 1) {
            // Stage 1 gives 0.42. The fixed 600 ticks places a nearby storm as arriving soon.
            Coming c = new Coming(clamp(0.3 + 0.12 * stage), 600, "a storm near by");
            if (urgency(c, horizon) > worstU) worst = c;
        }
        return worst;
    }

    /** severity weighted by proximity within the horizon (imminent weighs more). */
    public static double urgency(Coming c, long horizon) {
        if (c.severity() <= 0 || c.inTicks() > horizon) return 0;
        // Urgency is severity scaled from 1.0 when immediate down to 0.35 at the horizon. For
        // example, severity 0.6 at half the horizon gives 0.6 × 0.675 = 0.405.
        return c.severity() * (0.35 + 0.65 * (1.0 - (double) c.inTicks() / Math.max(1, horizon)));
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}
