/*
 * Looks up the season helper class reflectively on the first call and caches its method, then
 * reads the sub-season ordinal from the returned state by reflection on each call. Any reflective
 * or linkage failure clears the cached method, and from then on every call returns -1 without
 * trying again. lift turns the ordinal into a cosine, or 0 when there is none.
 */
package xyz.fennerix.auren.otherworld;

import java.lang.reflect.Method;

import net.minecraft.world.level.Level;

/**
 * Reads Serene Seasons' sub-season, without depending on it.
 *
 * <p>Reflective, once, lazily, and quietly: absent a season mod the lift is zero and nothing else
 * changes.
 */
public final class Season {
    private Season() {}

    private static Method getState;
    /**
     * Set before the lookup is tried, so a failed lookup is never repeated.
     */
    private static boolean looked;

    /** The sub-season as a cosine over a twelve-step year, in [-1, 1] and highest at sub-season 4.
     * Cosine, because the year is a cycle: the two ends agree at the seam. Absent the mod, 0. */
    public static double lift(Level level) {
        int s = subSeason(level);
        if (s < 0) return 0.0;
        // Ordinal 4 gives cos 0 = 1; ordinal 10, six steps away, gives cos π = -1; ordinal 1 gives
        // cos(-π/2) = 0.
        return Math.cos(((s - 4) / 12.0) * Math.PI * 2.0);
    }

    /** The sub-season ordinal, or -1 when no season mod is present. {@link #lift} is its cosine. */
    public static int subSeason(Level level) {
        try {
            if (!looked) {
                looked = true;
                Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
                getState = helper.getMethod("getSeasonState", Level.class);
            }
            if (getState == null) return -1;
            Object state = getState.invoke(null, level);
            Object sub = state.getClass().getMethod("getSubSeason").invoke(state);
            return ((Enum<?>) sub).ordinal();
        } catch (ReflectiveOperationException | LinkageError e) {
            // A failure while invoking also lands here, so one failed read disables every later
            // one even after a successful lookup.
            getState = null;   // not looked again: its absence is the answer
            return -1;
        }
    }
}
