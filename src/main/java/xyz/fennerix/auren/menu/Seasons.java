/*
 * Maps a moment to a season by its offset from a configured summer start, over a repeating year of
 * ORDER's seasons with DAYS' lengths, and title-cases season names for display.
 */
package xyz.fennerix.auren.menu;

/**
 * The realm's year, worked out from the date alone: four seasons of seven days each, twenty-eight
 * in all, measured from the start of a summer that staff set in the config.
 */
public final class Seasons {

    private Seasons() {
    }

    /** A season found by the calendar: its name, the day it is on, and how many it has. */
    public record Season(String name, int day, int days) {
    }

    public static final String[] ORDER = {"summer", "autumn", "winter", "spring"};
    public static final int[] DAYS = {7, 7, 7, 7};
    public static final int YEAR_DAYS = 28;
    private static final long DAY = 86_400L;

    /**
     * The season at {@code nowSeconds}, counted from {@code summerEpochSeconds}; the year repeats
     * every {@link #YEAR_DAYS} days.
     */
    public static Season byCalendar(long nowSeconds, long summerEpochSeconds) {
        long year = YEAR_DAYS * DAY;
        // floorMod keeps the offset in 0..year even before the epoch. Nine days and an hour after
        // it is autumn day 3 of 7; one day before it is spring day 7 of 7.
        long into = Math.floorMod(nowSeconds - summerEpochSeconds, year);
        for (int i = 0; i < ORDER.length; i++) {
            long span = DAYS[i] * DAY;
            if (into < span) return new Season(ORDER[i], (int) (into / DAY) + 1, DAYS[i]);
            into -= span;
        }
        // Reached only if DAYS sums to less than YEAR_DAYS.
        return new Season("summer", 1, 7);
    }

    public static String title(String name) {
        // "winter" becomes "Winter"; an empty name stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
