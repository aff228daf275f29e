/*
 * Holds the weather rates and thresholds for one sub-season and builds the twelve default
 * profiles. defaults() creates each profile with p(), which fills the spawn rates, front strength
 * range, rain odds, hail and waterspout values. It then chains winter() or noSnow() on that same
 * object to set the winter-storm fields. Any field that neither step touches keeps its
 * initializer. Each call to defaults() makes new objects, so changing a returned profile never
 * alters a later call's results.
 */
package xyz.fennerix.storms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sub-season's weather character.
 */
public final class SeasonProfile {
    // ---- storm / weather spawning rates ----
    public double tornadoesPerDay;
    public double hurricanesPerDay;
    public double tropicalStormsPerDay;
    public double severeStormsPerDay;
    public double snowstormsPerDay;
    public double squallChance;
    public double derechoChance;
    public double heatWavesPerDay;
    public double coldSnapsPerDay;

    // ---- fronts ----
    public double lowChance = 0.5;
    /**
     * p(), winter() and noSnow() never set the stationary chance or the quiet-day range, so every
     * default profile keeps 0.1 and 0.5 to 2.0 days.
     */
    public double stationaryChance = 0.1;
    public double frontStrengthMin = 0.3;
    public double frontStrengthMax = 1.0;
    public double quietDaysMin = 0.5;
    public double quietDaysMax = 2.0;

    // ---- Weather2 rain ----
    public int rainOddsTo1 = 150;

    // ---- winter storms (set per season by winter() / noSnow()) ----
    public int w2SnowstormOddsTo1 = 30;
    public int w2SnowstormGapTicks = 96000;
    public int snowBuildupPerPass = 800;
    public int snowMaxLayers = 5;
    public int hailPerTick = 10;
    public int waterspoutOddsTo1 = 150;
    public int sandstormOddsTo1 = 30;

    // ---- threshold temperatures (°C) ----
    public double heatWaveMinC = 6.0;
    /**
     * No builder here changes the heat-wave band, so all defaults use 6 to 10. winter() overwrites
     * only the cold-snap band.
     */
    public double heatWaveMaxC = 10.0;
    public double coldSnapMinC = 8.0;
    public double coldSnapMaxC = 14.0;

    /**
     * Arguments are positional and follow the column header inside defaults(). Swapping two
     * arguments silently moves a rate into the wrong field.
     */
    private static SeasonProfile p(double tornado, double hurricane, double tropical, double severe,
            double snow, double squall, double derecho, double heat, double cold, double lowChance,
            double strengthMin, double strengthMax, int rainOdds, int hail, int waterspout) {
        SeasonProfile s = new SeasonProfile();
        s.tornadoesPerDay = tornado;
        s.hurricanesPerDay = hurricane;
        s.tropicalStormsPerDay = tropical;
        s.severeStormsPerDay = severe;
        s.snowstormsPerDay = snow;
        s.squallChance = squall;
        s.derechoChance = derecho;
        s.heatWavesPerDay = heat;
        s.coldSnapsPerDay = cold;
        s.lowChance = lowChance;
        s.frontStrengthMin = strengthMin;
        s.frontStrengthMax = strengthMax;
        s.rainOddsTo1 = rainOdds;
        s.hailPerTick = hail;
        s.waterspoutOddsTo1 = waterspout;
        return s;
    }

    /**
     * Mutates and returns this so the call can chain onto p(). The cold-snap band is always six
     * degrees wide: coolMinC 8.0 gives 8.0 to 14.0.
     */
    private SeasonProfile winter(int snowOdds, int snowGap, int buildup, int layers, double coolMinC) {
        this.w2SnowstormOddsTo1 = snowOdds;
        this.w2SnowstormGapTicks = snowGap;
        this.snowBuildupPerPass = buildup;
        this.snowMaxLayers = layers;
        this.coldSnapMinC = coolMinC;
        this.coldSnapMaxC = coolMinC + 6.0;
        return this;
    }

    /**
     * Overwrites only the two snowstorm fields. Buildup, max layers and the cold-snap band keep
     * their initializers (800, 5, and 8 to 14).
     */
    private SeasonProfile noSnow() { this.w2SnowstormOddsTo1 = 999; this.w2SnowstormGapTicks = 240000; return this; }

    /** Default profiles for all 12 sub-seasons, in cycle order. */
    static Map<String, SeasonProfile> defaults() {
        // A LinkedHashMap keeps iteration in insertion order, which matches Seasons.ORDER, and the
        // keys spell those same sub-season names.
        Map<String, SeasonProfile> m = new LinkedHashMap<>();
        //                      tornado hurr  trop  severe snow   squall derec heat  cold  low   sMin sMax rain  hail spout
        m.put("EARLY_SPRING", p(0.03, 0,   0,   0.30, 0.05, 0.30, 0,    0,   0.02, 0.60, 0.4, 1.2, 70,  8,  300)
                .winter(60, 96000, 800, 3, 3.0));
        m.put("MID_SPRING",   p(0.10, 0,   0,   0.45, 0.05, 0.55, 0.05, 0,   0,   0.70, 0.5, 1.4, 60, 12, 200).noSnow());
        m.put("LATE_SPRING",  p(0.14, 0,   0,   0.55, 0,    0.70, 0.10, 0.02,0,   0.70, 0.5, 1.5, 70, 14, 150).noSnow());
        m.put("EARLY_SUMMER", p(0.12, 0,   0.02,0.60, 0,    0.60, 0.20, 0.05,0,   0.50, 0.4, 1.4, 120, 14, 80).noSnow());
        m.put("MID_SUMMER",   p(0.06, 0.05,0.06,0.60, 0,    0.50, 0.25, 0.10,0,   0.30, 0.3, 1.2, 180, 12, 60).noSnow());
        m.put("LATE_SUMMER",  p(0.03, 0.10,0.08,0.50, 0,    0.40, 0.15, 0.08,0,   0.30, 0.3, 1.1, 180, 10, 60).noSnow());
        m.put("EARLY_AUTUMN", p(0.01, 0.14,0.08,0.30, 0,    0.35, 0.05, 0.02,0,   0.60, 0.3, 1.2, 110, 8,  100).noSnow());
        // From MID_AUTUMN on, rows switch to winter() so snow settings return before winter
        // proper. MID_AUTUMN, for example, gets cold snaps from 6.0 to 12.0.
        m.put("MID_AUTUMN",   p(0,    0.07,0.04,0.20, 0.05, 0.30, 0,    0,   0.03, 0.70, 0.4, 1.3, 90, 6,  200).winter(60, 96000, 800, 5, 6.0));
        m.put("LATE_AUTUMN",  p(0,    0.02,0,   0.10, 0.30, 0.20, 0,    0,   0.06, 0.70, 0.4, 1.3, 90, 4,  300).winter(25, 48000, 1200, 6, 8.0));
        m.put("EARLY_WINTER", p(0,    0,   0,   0.05, 0.80, 0,    0,    0,   0.10, 0.50, 0.5, 1.4, 130, 2,  999).winter(12, 24000, 1600, 8, 8.0));
        m.put("MID_WINTER",   p(0,    0,   0,   0.03, 1.20, 0,    0,    0,   0.14, 0.40, 0.6, 1.5, 150, 2,  999).winter(8, 18000, 2000, 10, 10.0));
        // LATE_WINTER repeats EARLY_WINTER's arguments exactly, so the two ends of winter mirror
        // each other around MID_WINTER.
        m.put("LATE_WINTER",  p(0,    0,   0,   0.05, 0.80, 0,    0,    0,   0.10, 0.50, 0.5, 1.4, 130, 2,  999).winter(12, 24000, 1600, 8, 8.0));
        return m;
    }
}
