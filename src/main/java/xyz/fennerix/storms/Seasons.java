/*
 * Wraps every Serene Seasons query the mod makes and returns a fixed fallback (null, NaN or
 * MID_SUMMER) when that mod is not loaded or a call throws. clock() captures the current
 * sub-season index, the ticks into it, its duration and Calendar's per-sub-season stretch factors
 * into a Clock. That Clock then maps any tick to a sub-season, and finds when the current season
 * ends, without querying Serene again. next() and subSeason() read live state on each call
 * instead.
 */
package xyz.fennerix.storms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.fml.ModList;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;
import sereneseasons.season.SeasonHooks;

import xyz.fennerix.storms.weder.Calendar;

/**
 * Everything the mod asks of Serene Seasons, in one place.
 *
 * <p>Serene Seasons is optional: every method here answers sensibly with it absent, and with it
 * present each query is wrapped in {@code try/catch (RuntimeException | LinkageError)} so a failing
 * query falls back to the same answer instead of propagating.
 */
final class Seasons {
    private Seasons() {}

    /** Sub-season names in cycle order (index 0 = EARLY_SPRING), mirroring Serene's SubSeason enum. */
    static final String[] ORDER = {
        "EARLY_SPRING", "MID_SPRING", "LATE_SPRING",
        "EARLY_SUMMER", "MID_SUMMER", "LATE_SUMMER",
        "EARLY_AUTUMN", "MID_AUTUMN", "LATE_AUTUMN",
        "EARLY_WINTER", "MID_WINTER", "LATE_WINTER"
    };

    /**
     * A point in time captured from Serene Seasons, for mapping any in-game tick to its sub-season.
     * Each sub-season's length is its duration times Calendar's stretch factor for it; an absent
     * {@code stretch} means every sub-season weighs 1.0.
     */
    record Clock(int index, long pos, long dur, long now, double[] stretch) {
        /**
         * floorMod lets callers pass indexes above 11 or below 0 and still land on a valid factor.
         */
        private double stretch(int i) { return stretch == null ? 1.0 : stretch[Math.floorMod(i, 12)]; }

        /** The sub-season name at in-game tick {@code t}. */
        String subAt(long t) {
            // Ticks before the snapshot are mapped with plain durations, ignoring stretch. With
            // pos 400, dur 1000 and t = now - 500, floorDiv(-100, 1000) is -1, which is one
            // sub-season back, and index 0 wraps to 11.
            double left = t - now;
            if (left < 0) {
                long steps = Math.floorDiv(pos + (t - now), dur);
                return ORDER[(int) Math.floorMod(index + steps, 12L)];
            }
            int i = index;
            // Going forward, the first span is what remains of the current sub-season; after that,
            // whole stretched sub-seasons are consumed. With dur 1000, pos 400, no stretch, index
            // 3 and t = now + 1500: 600 is used, leaving 900, which is under the next span of
            // 1000, so ORDER[4] is returned. The guard stops the walk after 4096 spans.
            double span = (dur - pos) * stretch(i);
            for (int guard = 0; left >= span && guard < 4096; guard++) {
                left -= span;
                i = (i + 1) % 12;
                span = dur * stretch(i);
            }
            return ORDER[i];
        }

        /** The in-game tick this clock's current season ends (the next one takes over). */
        long seasonEnd() {
            double end = (dur - pos) * stretch(index);
            // i / 3 groups indexes into seasons of three sub-seasons, so the loop adds only the
            // remaining sub-seasons of the same season. From MID_SUMMER (4) it adds LATE_SUMMER
            // (5) and stops at 6.
            for (int i = index + 1; i / 3 == index / 3; i++) end += dur * stretch(i);
            return now + (long) end;
        }
    }

    /** The season clock, or null without Serene Seasons or when the query fails. */
    static Clock clock(Level level) {
        if (!ModList.get().isLoaded("sereneseasons")) return null;
        try {
            ISeasonState st = SeasonHelper.getSeasonState(level);
            // Clamped to at least 1 so the floorMod below and the divisions inside Clock never
            // divide by zero.
            long dur = Math.max(1, st.getSubSeasonDuration());
            double[] stretch = new double[12];
            // The factors are copied once here, so a Clock keeps the values it was captured with.
            for (int i = 0; i < 12; i++) stretch[i] = Calendar.stretch(i);
            // pos is the tick offset into the current sub-season, always between 0 and dur - 1.
            return new Clock(st.getSubSeason().ordinal(), Math.floorMod(st.getSeasonCycleTicks(), dur),
                    dur, level.m_46467_(), stretch);
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /** Serene's temperature for a biome in a sub-season; NaN when Serene is absent or the query fails. */
    static float temperatureIn(String subSeason, Holder<Biome> biome, BlockPos pos) {
        if (!ModList.get().isLoaded("sereneseasons")) return Float.NaN;
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, which the catch turns
            // into NaN.
            return SeasonHooks.getBiomeTemperatureInSeason(Season.SubSeason.valueOf(subSeason), biome, pos);
        } catch (RuntimeException | LinkageError e) { return Float.NaN; }
    }

    /** The coming sub-season and the in-game ticks until it begins; null when Serene is absent. */
    static Object[] next(Level level) {
        if (!ModList.get().isLoaded("sereneseasons")) return null;
        try {
            ISeasonState st = SeasonHelper.getSeasonState(level);
            // Unlike in clock(), this duration is not clamped. A zero makes floorMod throw
            // ArithmeticException, which the catch turns into null.
            int dur = st.getSubSeasonDuration();
            // Ticks left in the current sub-season, scaled by its stretch factor.
            long left = (long) ((dur - Math.floorMod(st.getSeasonCycleTicks(), dur))
                    * Calendar.stretch(st.getSubSeason().ordinal()));
            Season.SubSeason[] all = Season.SubSeason.values();
            // Element 0 is the next name as a String and element 1 is the tick count boxed as a
            // Long. The modulo wraps LATE_WINTER to EARLY_SPRING.
            return new Object[]{all[(st.getSubSeason().ordinal() + 1) % all.length].name(), left};
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /** Current sub-season name, or mid-summer when Serene is absent or the query fails. */
    static String subSeason(Level level) {
        if (!ModList.get().isLoaded("sereneseasons")) return "MID_SUMMER";
        try {
            return SeasonHelper.getSeasonState(level).getSubSeason().name();
        } catch (RuntimeException | LinkageError e) { return "MID_SUMMER"; }
    }
}
