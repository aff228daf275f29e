/*
 * Maps the current Serene Seasons sub-season onto one of twelve folk months and works out the day
 * of that month and the folk year. The season mod and the storms calendar are both reached only
 * through reflection. The handles are looked up once, on the first today call, and kept in static
 * fields. Every later call reuses them, and any failure there yields null just as a missing mod
 * does. month and the Day record then wrap the raw sub-season ordinal for callers.
 */
package xyz.fennerix.auren.world;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The folk calendar. Serene Seasons owns the clock; this turns its
 * sub-season into a month name. Reads Serene Seasons reflectively so it
 * still builds and runs without it.
 */
public final class FolkCalendar {

    private FolkCalendar() {
    }

    /**
     * One month of the folk year. A feast marks the month and a custom is what
     * folk do for it; either may be null.
     */
    public record Month(String name, String latin, String season,
                        @Nullable String feast, @Nullable String custom) {
        /**
         * These accessors return the record components unchanged, keeping feast and custom marked
         * nullable, since several months carry neither.
         */
        @Nullable
        public String feast() {
            return feast;
        }

        @Nullable
        public String custom() {
            return custom;
        }
    }

    /** Spring from Hrēþmōnaþ, summer from Ǣrra Līþa, autumn from Hāligmōnaþ, winter from Ǣrra Gēola. */
    public static final Month[] MONTHS = {
            new Month("Hrēþmōnaþ",    "Martius",   "EARLY_SPRING", null, null),
            new Month("Ēastermōnaþ",  "Aprilis",   "MID_SPRING", "Ēastre's fires", "beating the bounds"),
            new Month("Þrimilcemōnaþ","Maius",     "LATE_SPRING", "May Day", "May Day fires"),
            new Month("Ǣrra Līþa",    "Iunius",    "EARLY_SUMMER", "Midsummer", "Midsummer fires"),
            new Month("Æfterra Līþa", "Iulius",    "MID_SUMMER", null, null),
            new Month("Wēodmōnaþ",    "Augustus",  "LATE_SUMMER", "Lammas", "the first loaf"),
            new Month("Hāligmōnaþ",   "September", "EARLY_AUTUMN", "Harvest home", "the corn dolly"),
            new Month("Winterfylleþ", "October",   "MID_AUTUMN", "Winter Nights", null),
            new Month("Blōtmōnaþ",    "November",  "LATE_AUTUMN", "Blōt", null),
            new Month("Ǣrra Gēola",   "December",  "EARLY_WINTER", "Yule", "the mummers' play"),
            new Month("Æfterra Gēola","Ianuarius", "MID_WINTER", "Twelfth Night", "wassailing the orchard"),
            new Month("Solmōnaþ",     "Februarius","LATE_WINTER", "Plough Monday", "Plough Monday"),
    };

    /**
     * The reflective handles into Serene Seasons and the storms calendar,
     * resolved once on the first {@link #today} call.
     */
    private static boolean looked;
    /**
     * getState is the gate for the whole lookup: if it is null, today returns null whatever the
     * other handles hold.
     */
    @Nullable
    private static Method getState, getSubSeason, getDay, getSubDur, getDayDur, wederDaysInto;

    /** The day of the folk year: its month, the day within it (1-based), and the year (1-based). */
    public record Day(int sub, Month month, int day, int year) {
        /**
         * sub is the raw ordinal; the season name is taken from the month rather than stored
         * twice.
         */
        public String season() {
            return month.season();
        }
    }

    /**
     * MONTHS index i must match sub-season ordinal i, early spring at 0 through late winter at 11;
     * floorMod wraps any int, so -1 gives Solmōnaþ and 12 gives Hrēþmōnaþ.
     */
    public static Month month(int sub) {
        return MONTHS[Math.floorMod(sub, 12)];
    }

    /** Today's day of the folk year, or null when Serene Seasons is not there to tell us. */
    @Nullable
    public static Day today(ServerLevel level) {
        // Setting looked before resolving means a failed lookup is never retried; the result of
        // the first call holds for the rest of the run.
        if (!looked) {
            looked = true;
            if (ModList.get().isLoaded("sereneseasons")) try {
                getState = Class.forName("sereneseasons.api.season.SeasonHelper")
                        .getMethod("getSeasonState", Level.class);
                Class<?> st = Class.forName("sereneseasons.api.season.ISeasonState");
                getSubSeason = st.getMethod("getSubSeason");
                getDay = st.getMethod("getDay");
                getSubDur = st.getMethod("getSubSeasonDuration");
                getDayDur = st.getMethod("getDayDuration");
            } catch (ReflectiveOperationException e) {
                // A failure part way through may leave some handles set, so clearing getState is
                // what marks Serene Seasons as unusable.
                getState = null;
            }
            // when the storms mod is present, its calendar gives the day of the month
            if (ModList.get().isLoaded("auren_storms")) try {
                wederDaysInto = Class.forName("xyz.fennerix.storms.weder.Calendar")
                        .getMethod("daysInto", ServerLevel.class);
            } catch (ReflectiveOperationException e) {
                // Without the storms calendar, the day of the month falls back to the Serene
                // Seasons count.
                wederDaysInto = null;
            }
        }
        if (getState == null) return null;
        try {
            Object state = getState.invoke(null, level);
            int sub = ((Enum<?>) getSubSeason.invoke(state)).ordinal();
            int day = (int) getDay.invoke(state);
            // Both durations are floored at 1 so a zero never divides; for example 192000 ticks
            // per sub-season over 24000 ticks per day gives subDays = 8.
            int subDays = Math.max(1, (int) getSubDur.invoke(state)
                    / Math.max(1, (int) getDayDur.invoke(state)));
            // each sub-season is one month, subDays days long
            int dayOfMonth = day % subDays + 1;
            // The storms result is floored and made 1-based, so 3.7 days in becomes day 4. Only
            // runtime failures, such as a result that is not a Double, keep the Serene Seasons
            // day.
            if (wederDaysInto != null) try {
                dayOfMonth = (int) Math.floor((double) wederDaysInto.invoke(null, level)) + 1;
            } catch (RuntimeException ignored) {
                // keep the Serene Seasons day
            }
            // One year spans twelve sub-seasons; with subDays = 8, day 100 gives 100 / 96 + 1 =
            // year 2, and day 17 gives day 17 % 8 + 1 = 2 of its month.
            int year = day / (12 * subDays) + 1;
            return new Day(sub, month(sub), dayOfMonth, year);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any invocation or cast failure is reported the same way as an absent mod.
            return null;
        }
    }
}
