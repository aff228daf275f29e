/*
 * The one place weder reads the weather from: temperature, ground temperature, humidity, wind,
 * rain and snow, the sub-season and the areas where something is falling. Every reading comes from
 * the storms model of the overworld (Climate, Pressure, the fronts and air events in WeatherState,
 * the cells and weather2's storms), unless staff hold the wind, the air or the rain through the
 * /aurenweather weder commands; a hold lasts the given seconds of game time and is kept here.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

/** What the sky is doing at a place, for weder. */
public final class Sky {
    private Sky() {}

    /** Held wind {km/h, towards degrees}, held air temperature and held rain (1 on, 0 off). */
    private static double heldKmh = -1, heldTowards, heldC = Double.NaN;
    private static int heldRain = -1;
    /** Game time each hold ends at. */
    private static long windUntil, tempUntil, rainUntil;

    /** The air of the whole map at one moment: ground temperatures are turned into air temperatures with it. */
    public static final class Air {
        private final List<Front> fronts;
        private final List<WeatherState.AirEvent> events;
        private final List<Pressure.Centre> centres;
        private final long now;
        private final double held;

        private Air(List<Front> fronts, List<WeatherState.AirEvent> events, List<Pressure.Centre> centres,
                    long now, double held) {
            this.fronts = fronts;
            this.events = events;
            this.centres = centres;
            this.now = now;
            this.held = held;
        }

        /** The air over ground of {@code groundC} at (x, z); a held temperature wins. */
        public double tempC(double groundC, double x, double z) {
            return Double.isNaN(held) ? groundC + Climate.anomalyC(fronts, events, centres, x, z, now) : held;
        }
    }

    /** The overworld, whose weather state is the only one the engine drives. */
    private static ServerLevel world(ServerLevel level) {
        ServerLevel o = level.m_7654_().m_129783_();
        return o == null ? level : o;
    }

    private static WeatherState state(ServerLevel level) {
        return WeatherState.get(world(level));
    }

    /** The held air temperature, or NaN when none is held (or the hold ran out). */
    private static double heldC(ServerLevel level) {
        return !Double.isNaN(heldC) && level.m_46467_() < tempUntil ? heldC : Double.NaN;
    }

    /** Air temperature at a block: the ground plus the air anomaly, or the held temperature. */
    public static double tempC(ServerLevel level, BlockPos pos) {
        double held = heldC(level);
        if (!Double.isNaN(held)) return held;
        return Climate.tempC(level, state(level), pos, level.m_46467_());
    }

    /** Ground temperature at a block, from its biome. */
    public static double groundC(ServerLevel level, BlockPos pos) {
        return Climate.groundC(level, pos);
    }

    /** Relative humidity 0..1 at a block. */
    public static double humidity(ServerLevel level, BlockPos pos) {
        return Climate.humidity(level, pos);
    }

    /** The wind at (x, z) as a vector in km/h: x east, z south. A held wind blows everywhere alike. */
    public static double[] wind(ServerLevel level, double x, double z) {
        if (heldKmh >= 0 && level.m_46467_() < windUntil) {
            double r = Math.toRadians(heldTowards);
            // Bearings run clockwise from north (-z): towards 90 is east (+x).
            return new double[]{Math.sin(r) * heldKmh, -Math.cos(r) * heldKmh};
        }
        ServerLevel o = world(level);
        return Pressure.wind(Pressure.centres(state(level), o.m_46467_()), x, z);
    }

    /** The wind speed at (x, z) in km/h. */
    public static double windKmh(ServerLevel level, double x, double z) {
        double[] w = wind(level, x, z);
        return Math.hypot(w[0], w[1]);
    }

    /** Whether rain falls on {@code pos} (under open sky, at (x, z), in air above freezing). */
    public static boolean rainingAt(ServerLevel level, double x, double z, BlockPos pos) {
        return falling(level, x, z, pos) && tempC(level, pos) > 0.0;
    }

    /** Whether snow falls on {@code pos} (under open sky, at (x, z), in air at or below freezing). */
    public static boolean snowingAt(ServerLevel level, double x, double z, BlockPos pos) {
        return falling(level, x, z, pos) && tempC(level, pos) <= 0.0;
    }

    /** Something falls at (x, z) and reaches {@code pos}: the held rain, else a storm or cell over it, or the level's own rain. */
    private static boolean falling(ServerLevel level, double x, double z, BlockPos pos) {
        if (!level.m_45527_(pos)) return false;
        if (heldRain >= 0 && level.m_46467_() < rainUntil) return heldRain > 0;
        if (level.m_46471_()) return true;
        for (double[] p : precipitating(level)) {
            if (Math.hypot(p[0] - x, p[1] - z) <= p[2]) return true;
        }
        return false;
    }

    /** The current sub-season's name. */
    public static String subSeason(ServerLevel level) {
        return Seasons.subSeason(level);
    }

    /** A snapshot of the air now, for turning many ground temperatures into air temperatures. */
    public static Air air(ServerLevel level) {
        WeatherState state = state(level);
        long now = world(level).m_46467_();
        return new Air(new ArrayList<>(state.fronts), new ArrayList<>(state.events),
                Pressure.centres(state, now), now, heldC(level));
    }

    /** Where something is falling now, each as {x, z, radius}: weather2's raining storms and the cells. */
    public static List<double[]> precipitating(ServerLevel level) {
        List<double[]> out = new ArrayList<>();
        ServerLevel o = world(level);
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(o.m_46472_());
        if (wm != null) {
            for (WeatherObject wo : wm.getStormObjects()) {
                if (wo.isDead) continue;
                boolean falls = wo instanceof WeatherObjectParticleStorm
                        || wo instanceof StormObject so && so.isPrecipitating();
                if (falls) out.add(new double[]{wo.pos.f_82479_, wo.pos.f_82481_, Math.max(32, wo.getSize()) / 2.0});
            }
        }
        long now = o.m_46467_();
        for (Cells.Cell c : Cells.visible()) {
            if (!c.precipitates()) continue;
            double[] p = c.pos(now);
            out.add(new double[]{p[0], p[1], c.size / 2.0});
        }
        return out;
    }

    /** Holds the wind at {@code kmh} towards a bearing for {@code seconds}; a negative speed lets it go. */
    public static void forceWind(ServerLevel level, double kmh, double towardsDeg, int seconds) {
        heldKmh = kmh;
        heldTowards = towardsDeg;
        windUntil = level.m_46467_() + seconds * 20L;
    }

    /** Holds the air at {@code c} degrees for {@code seconds}; NaN lets it go. */
    public static void forceTemp(ServerLevel level, double c, int seconds) {
        heldC = c;
        tempUntil = level.m_46467_() + seconds * 20L;
    }

    /** Holds the rain on (1) or off (0) for {@code seconds}; a negative value lets it go. */
    public static void forceRain(ServerLevel level, int on, int seconds) {
        heldRain = on;
        rainUntil = level.m_46467_() + seconds * 20L;
    }

    /** Ends the heat waves and cold snaps of the old season, so the days ahead are rolled from the new one. */
    public static String forgetEvents(ServerLevel level) {
        return WeatherEngine.clearEvents(world(level));
    }
}
