/*
 * Seasonal tables for weather systems. Track holds each system family's fixed parameters and draws
 * a heading. pick uses a sub-season's weight row to choose a track. The other methods give
 * per-sub-season birth rates, the chance of convection, and a time-of-day multiplier for
 * thunderstorm activity.
 */
package xyz.fennerix.storms;

import java.util.Random;

/**
 * Seasonal tables for weather systems: which tracks arrive, how often, and how likely
 * convection and its time of day are.
 */
final class Climatology {
    private Climatology() {}

    /** A family of systems: where it comes from, the shape it takes, and its plain name. */
    enum Track {
        /**
         * The arguments are, in order: heading, spread, pair, warmSpeed, coldSpeed, strength,
         * lowDepth, highPeak and said. Tracks that are not paired have a warmSpeed of 0.
         */
        CLIPPER(315, 15, false, 0.0, 0.42, 1.0, 0.8, 1.0, "an Alberta clipper"),
        SOUTHERN(225, 20, true, 0.28, 0.34, 1.2, 1.35, 0.8, "a southern low"),
        WESTERLY(270, 20, true, 0.30, 0.36, 1.0, 1.0, 1.0, "a westerly system"),
        ARCTIC(20, 25, false, 0.0, 0.30, 1.3, 0.7, 1.5, "an Arctic front"),
        EASTERLY(90, 20, false, 0.0, 0.10, 0.6, 0.6, 0.8, "a backdoor easterly");

        final float heading;
        final float spread;       // degrees either side of the heading
        final boolean pair;       // births come in warm/cold pairs
        final double warmSpeed;
        final double coldSpeed;
        final double strength;
        final double lowDepth;
        final double highPeak;
        final String said;        // how the mod names it in plain words

        Track(float heading, float spread, boolean pair,
              double warmSpeed, double coldSpeed, double strength, double lowDepth, double highPeak,
              String said) {
            this.heading = heading;
            this.spread = spread;
            this.pair = pair;
            this.warmSpeed = warmSpeed;
            this.coldSpeed = coldSpeed;
            this.strength = strength;
            this.lowDepth = lowDepth;
            this.highPeak = highPeak;
            this.said = said;
        }

        float roll(Random rng) {
            // Draws a heading uniformly within heading plus or minus spread. Example: CLIPPER
            // falls between 300 and 330 degrees.
            return heading + (rng.nextFloat() * 2f - 1f) * spread;
        }
    }

    /** Track weights per sub-season: CLIPPER, SOUTHERN, WESTERLY, ARCTIC, EASTERLY. */
    private static double[] weights(String subSeason) {
        // Matched by substring, so EARLY_WINTER and LATE_WINTER share a row, and any name without
        // these words gets the last row. Each row's order must match the declaration order of
        // Track, because pick indexes Track.values().
        if (subSeason.contains("WINTER")) {
            return new double[]{0.40, 0.15, 0.10, 0.30, 0.05};
        }
        if (subSeason.contains("SPRING")) {
            return new double[]{0.15, 0.35, 0.25, 0.15, 0.10};
        }
        if (subSeason.contains("SUMMER")) {
            return new double[]{0.15, 0.30, 0.35, 0.10, 0.10};
        }
        return new double[]{0.25, 0.20, 0.30, 0.20, 0.05};
    }

    static Track pick(String subSeason, Random rng) {
        double[] w = weights(subSeason);
        double r = rng.nextDouble();
        double acc = 0;
        // Walks the cumulative weights. Example: in winter, r = 0.5 passes 0.40 and stops at 0.55,
        // giving SOUTHERN. WESTERLY is returned only if r lies beyond the final sum, which can
        // happen through rounding.
        for (int i = 0; i < w.length; i++) {
            acc += w[i];
            if (r < acc) {
                return Track.values()[i];
            }
        }
        return Track.WESTERLY;
    }

    /** Systems per day by sub-season. */
    static double systemsPerDay(String subSeason) {
        if (subSeason.contains("WINTER")) {
            return 1.4;
        }
        if (subSeason.contains("SPRING")) {
            return 2.1;
        }
        if (subSeason.contains("SUMMER")) {
            return 1.9;
        }
        return 1.7;
    }

    /** Chance that a fresh warm sector carries convective cells, by sub-season. */
    static double convective(String subSeason) {
        // Needs the exact sub-season name. Unlike weights and systemsPerDay, a name that merely
        // contains a season word falls to 0.0 here.
        return switch (subSeason) {
            case "EARLY_SPRING" -> 0.25;
            case "MID_SPRING" -> 0.50;
            case "LATE_SPRING" -> 0.80;
            case "EARLY_SUMMER", "MID_SUMMER" -> 1.00;
            case "LATE_SUMMER" -> 0.85;
            case "EARLY_AUTUMN" -> 0.50;
            case "MID_AUTUMN" -> 0.25;
            case "LATE_AUTUMN" -> 0.10;
            default -> 0.0; // winter and anything unknown
        };
    }

    /** Diurnal pulse of thunderstorm activity: ~1.65 at day time 10000, falling toward 0.35
     *  away from it. */
    static double diurnal(long dayTime) {
        // floorMod keeps negative day times in 0..23999.
        double tod = Math.floorMod(dayTime, WeatherEngine.DAY);
        // Example: time 10000 gives d = 0 and 1.65, and 14500 gives d = 1 and about 0.83. The
        // distance is not wrapped across midnight, so time 0 reads d = -2.22 and about 0.36.
        double d = (tod - 10000.0) / 4500.0;
        return 0.35 + 1.30 * Math.exp(-(d * d));
    }
}
