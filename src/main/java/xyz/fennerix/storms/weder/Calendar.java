/*
 * Reads the Serene Seasons calendar from the world's SeasonSavedData and, when the clock option is
 * on, drives it. Each tick, the difference between the saved cycle tick and the last value written
 * is added to a fractional count, divided by the subseason's stretch. The integer written back is
 * one below where the count will land, so Serene Seasons' own increment completes the step. count
 * and written are static state shared by tick and set, and set re-seeds both after a jump. The
 * other methods derive the subseason, progress, day counts, real-time lengths and melting from the
 * same cycle tick.
 */
package xyz.fennerix.storms.weder;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import sereneseasons.api.season.Season;
import sereneseasons.season.SeasonHandler;
import sereneseasons.season.SeasonSavedData;
import sereneseasons.season.SeasonTime;

import xyz.fennerix.storms.Sky;

/** Serene Seasons' calendar, read and optionally driven.
 *
 *  <p>With the clock on ({@code SeasonsConfig.CLOCK}), each season lasts the
 *  configured number of real days: the cycle tick Serene Seasons keeps is
 *  advanced at 1/stretch of the real pace, a fraction carried between ticks.
 *  With it off, the calendar runs Serene Seasons' own way.
 */
public final class Calendar {

    private Calendar() {}

    // the twelve subseasons in calendar order (Season order)
    private static final String[] NAMES = {
            "EARLY_SPRING", "MID_SPRING", "LATE_SPRING",
            "EARLY_SUMMER", "MID_SUMMER", "LATE_SUMMER",
            "EARLY_AUTUMN", "MID_AUTUMN", "LATE_AUTUMN",
            "EARLY_WINTER", "MID_WINTER", "LATE_WINTER" };

    /** The fractional cycle tick the clock stands at (-1 = not yet). */
    private static double count = -1;
    /** The integer written to {@code seasonCycleTicks}, to tell own writes from others'. */
    private static int written = -1;

    /** Whether Serene Seasons is installed. */
    public static boolean present() {
        return ModList.get().isLoaded("sereneseasons");
    }

    /** The stretch of one subseason: how many real ticks one cycle tick takes
     *  there. With the clock off, ticks land 1:1 - Serene Seasons' own way. */
    public static double stretch(int sub) {
        if (!SeasonsConfig.CLOCK.get()) return 1.0;
        // Integer division groups the twelve subseasons in threes: 0 to 2 is spring, 3 to 5
        // summer, 6 to 8 autumn and 9 to 11 winter.
        double realDays = switch (Math.floorMod(sub, 12) / 3) {
            case 0 -> SeasonsConfig.SPRING_DAYS.get();
            case 1 -> SeasonsConfig.SUMMER_DAYS.get();
            case 2 -> SeasonsConfig.AUTUMN_DAYS.get();
            default -> SeasonsConfig.WINTER_DAYS.get(); };
        // a season's real days in day ticks, spread over its three subseasons
        return realDays * DayLength.dayTicksPerRealDay()
                / (3.0 * SeasonTime.ZERO.getSubSeasonDuration());
    }

    /** How many days into the current subseason the calendar stands, counting
     *  the stretched days. */
    public static double daysInto(ServerLevel level) {
        int sub = SeasonTime.ZERO.getSubSeasonDuration();
        int ticks = ticks(level);
        // Takes the cycle ticks into the subseason, scales them by that subseason's stretch, and
        // divides by the day length. With a stretch of 2, half a subseason's ticks count as a
        // whole subseason's days.
        return Math.floorMod(ticks, sub)
                * stretch(ticks / sub) / SeasonTime.ZERO.getDayDuration();
    }

    /** One tick of the clock: advances the fractional count by the ticks
     *  Serene Seasons moved, at 1/stretch, and writes the integer back. Does
     *  nothing when the clock is off (left to Serene Seasons). */
    static void tick(ServerLevel level) {
        if (!SeasonsConfig.CLOCK.get()) {
            // handed back: re-seed so enabling later starts from here, not a jump
            count = -1;
            return;
        }
        SeasonSavedData data = SeasonHandler.getSeasonSavedData(level);
        if (data == null) return;
        int cycle = SeasonTime.ZERO.getCycleDuration();
        int sub = SeasonTime.ZERO.getSubSeasonDuration();
        int seen = data.seasonCycleTicks;
        // first pass after enabling or a fresh world: init from saved data
        // without treating it as a move
        int forward = count < 0 ? -1 : Math.floorMod(seen - written, cycle);
        // Nothing moved since the last write, so the count stays as it is.
        if (forward == 0) return;
        // an ordinary advance, never more than one day
        if (forward >= 0 && forward <= SeasonTime.ZERO.getDayDuration()) {
            // each real tick adds 1/stretch of a cycle tick
            count = (count + forward / stretch((int) (count / sub))) % cycle;
            // written one behind the next accrued tick, so Serene Seasons' own increment lands on it
            double target = count + 1.0 / stretch((int) (count / sub));
            // For example, a count of 100.25 with a stretch of 4 gives a target of 100.5, so 99 is
            // written. Serene Seasons then raises it to 100, and next tick forward is 1 again.
            written = Math.floorMod((int) Math.floor(target) - 1, cycle);
            // Writes only when the value differs from what is already saved.
            if (written != seen) {
                data.seasonCycleTicks = written;
                data.m_77762_();
            }
            return;
        }
        // first sight, or the calendar was moved elsewhere: re-seed from saved
        count = seen;
        written = seen;
    }

    /** The subseason index the calendar stands in (0 = Early Spring). */
    public static int sub(ServerLevel level) {
        // floorMod keeps the index between 0 and 11 even for a negative tick.
        return Math.floorMod(ticks(level) / SeasonTime.ZERO.getSubSeasonDuration(), 12);
    }

    /** How far through the current subseason the calendar is, 0..1. */
    public static double progress(ServerLevel level) {
        int sub = SeasonTime.ZERO.getSubSeasonDuration();
        return (double) Math.floorMod(ticks(level), sub) / sub;
    }

    private static int ticks(ServerLevel level) {
        SeasonSavedData data = SeasonHandler.getSeasonSavedData(level);
        // A world without Serene Seasons data reads as tick 0, the start of Early Spring.
        return data == null ? 0 : data.seasonCycleTicks;
    }

    /** Whether Serene Seasons melts snow in the current subseason at all
     *  (rolls > 0 && chance > 0), read from its config when present; every
     *  subseason but the winter ones if that read fails. Cached per subseason. */
    public static boolean melting(ServerLevel level) {
        if (!present()) return false;
        int idx = sub(level);
        // The answer is cached per subseason index and kept for the rest of the run once read.
        if (MELTS[idx] != null) return MELTS[idx];
        boolean melts = false;
        try {
            // read reflectively from Serene Seasons' config
            var sub = Season.SubSeason.values()[idx];
            Object seasons = Class.forName("sereneseasons.init.ModConfig").getField("seasons").get(null);
            // All lookups go through reflection by name, so any missing class, field or method
            // ends in the catch below.
            Object props = seasons.getClass().getMethod("getSeasonProperties", Season.SubSeason.class).invoke(seasons, sub);
            if (props != null) {
                int rolls = ((Number) props.getClass().getMethod("meltRolls").invoke(props)).intValue();
                float chance = ((Number) props.getClass().getMethod("meltChance").invoke(props)).floatValue();
                melts = rolls > 0 && chance > 0;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Indexes 9 to 11 are the winter subseasons, following the order in NAMES.
            melts = idx < 9; // fallback: everything but the three winter subseasons
        }
        MELTS[idx] = melts;
        return melts;
    }

    private static final Boolean[] MELTS = new Boolean[12];

    /** The name of {@code sub} (0 = Early Spring). */
    public static String name(int sub) {
        return NAMES[Math.floorMod(sub, 12)];
    }

    /** Puts the calendar at the {@code day}-th day of {@code subSeason}
     *  (case-insensitive), re-seeds the clock, tells the clients and clears the
     *  sky's events ({@link Sky#forgetEvents}). Returns the line to show.
     */
    static String set(ServerLevel level, String subSeason, int day) {
        // Matched against NAMES after uppercasing, so "mid_summer" gives 4, and any other text
        // gives -1.
        int sub = Arrays.asList(NAMES).indexOf(subSeason.toUpperCase(Locale.ROOT));
        if (sub < 0) return "No such sub-season: " + subSeason
                + " (early_spring ... late_winter).";
        SeasonSavedData data = SeasonHandler.getSeasonSavedData(level);
        if (data == null) return "Serene Seasons has no calendar for this world.";
        int sdur = SeasonTime.ZERO.getSubSeasonDuration();
        int ddur = SeasonTime.ZERO.getDayDuration();
        // the clock stretches each subseason, so their day counts differ
        double days = (double) sdur / ddur * stretch(sub);
        // The 1e-6 keeps a count such as 8.0000001 from allowing a ninth day.
        if (day < 1 || day > Math.ceil(days - 1e-6))
            return name(sub) + " has " + f(days) + " day(s).";
        // Each stretched day is ddur/stretch cycle ticks; with a stretch of 2, day 3 starts ddur
        // ticks in. Rounded up so the tick lies inside the day asked for; the minimum keeps the
        // result inside the subseason.
        int at = sub * sdur + (int) Math.min(sdur - 1, Math.ceil((day - 1) * ddur / stretch(sub)));
        data.seasonCycleTicks = at;
        data.m_77762_();
        // re-seed the clock so the jump is not read as a move
        count = SeasonsConfig.CLOCK.get() ? at : -1;
        written = at;
        // Clients are told after the write, then the sky's events are cleared and the clearing
        // line is appended.
        SeasonHandler.sendSeasonUpdate(level);
        String cleared = Sky.forgetEvents(level);
        return "The calendar is set. " + describe(level) + " " + cleared;
    }

    /** The calendar, read out: the day of the subseason, how long is left of
     *  the season, the length of the year, in days and roughly in real time at
     *  the server's full speed.
     */
    static String describe(ServerLevel level) {
        int sdur = SeasonTime.ZERO.getSubSeasonDuration();
        int ddur = SeasonTime.ZERO.getDayDuration();
        int ticks = ticks(level);
        int sub = Math.floorMod(ticks / sdur, 12);
        int rest = Math.floorMod(ticks, sdur);
        double stretch = stretch(sub);
        // a stretched subseason spans more days; the year is the sum of all twelve
        double subDays = (double) sdur / ddur * stretch;
        // The 1e-6 guards against a division that lands just under a whole day number.
        double day = 1 + (int) Math.floor((double) rest / ddur * stretch + 1e-6);
        double left = (double) (sdur - rest) / ddur * stretch;
        double year = 0;
        // The year is the sum of all twelve subseasons, each stretched by its own season's days.
        for (int s = 0; s < 12; s++) year += (double) sdur / ddur * stretch(s);
        // Adds the rest of the current season. From MID_SUMMER (4), the loop counts 5 and stops at
        // 6, where s/3 changes.
        for (int s = sub + 1; s / 3 == sub / 3; s++) left += (double) sdur / ddur * stretch(s);
        return String.format(
                "%s, day %d of %s; the season ends in %s day(s); the year is %s days; clock %s (cycle tick %d)."
                        + " In real time at full speed: the season ends in %s, the year is %s.",
                name(sub), (int) day, f(subDays), f(left), f(year),
                SeasonsConfig.CLOCK.get() ? String.format("driven, this season at 1/%s pace", f(stretch)) : "left to Serene Seasons",
                ticks, real(left * ddur), real(year * ddur));
    }

    private static String real(double gameTicks) {
        // Divides by the day ticks in a real hour. From 48 hours up, the length is shown in days.
        double hours = gameTicks / (DayLength.dayTicksPerRealDay() / 24.0);
        return hours >= 48 ? String.format("%.1f real days", hours / 24.0)
                : String.format("%.1f real hours", hours);
    }

    private static String f(double v) {
        // Rounds to one decimal and prints whole numbers bare: 3.04 gives "3" and 3.06 gives
        // "3.1".
        double r = Math.round(v * 10) / 10.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format("%.1f", r);
    }
}
