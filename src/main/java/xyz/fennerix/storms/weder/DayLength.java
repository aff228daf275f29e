/*
 * Replaces the overworld's step of time of day, so daylight (14000 ticks) and night (10000 ticks)
 * each fill their configured real minutes. tick runs after the game has already added one tick. It
 * steps back one, adds the configured rate through the shared carry, writes the result and
 * corrects clients whenever the step is not exactly one. dayTicksPerRealDay also feeds the stretch
 * in Calendar.
 */
package xyz.fennerix.storms.weder;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

/** The real-time day. With weder-day.toml on, the overworld's time of day is
 *  moved so that daylight and night each take their configured real minutes;
 *  everything else that counts ticks keeps its pace.
 */
public final class DayLength {

    private DayLength() {}

    /** Where the game's night begins on the dayTime clock. */
    private static final int NIGHT_FROM = 13_000;
    /** Where the game's night ends on the dayTime clock. */
    private static final int NIGHT_UNTIL = 23_000;
    private static final int DAY = 24_000;

    /** The ticks of time of day that pass in one real day. */
    public static double dayTicksPerRealDay() {
        // the game's own day: 72 days of 24000 ticks to a real day
        if (!DayConfig.ENABLED.get()) return 1_728_000.0;
        // 24000 ticks every (daylight + night) real minutes, 1440 minutes a real day
        return 34_560_000.0 / (DayConfig.DAYLIGHT_MINUTES.get() + DayConfig.NIGHT_MINUTES.get());
    }

    /** Whether this time of day is night (13000 up to 23000). */
    static boolean night(long dayTime) {
        // floorMod keeps the position between 0 and 23999 for any dayTime.
        long day = Math.floorMod(dayTime, DAY);
        return day >= NIGHT_FROM && day < NIGHT_UNTIL;
    }

    /**
     * The fraction of a day tick owed but not yet applied, kept across calls.
     */
    private static double carry;

    /** One real tick, after the game has moved the time of day by one: sets it
     *  instead to where the configured day length puts it, carrying fractions
     *  of a tick over, and tells the clients when the time does not move one
     *  tick per tick. Resets the carry when off or when daylight does not cycle.
     */
    static void tick(ServerLevel overworld, int tick) {
        if (!DayConfig.ENABLED.get() || !overworld.m_46469_().m_46207_(GameRules.f_46140_)) {
            carry = 0;
            return;
        }
        // Undoes the game's own +1 before applying the configured step.
        long before = overworld.m_46468_() - 1;
        boolean night = night(before);
        // day ticks per real tick: each part fills its real minutes
        double ticksPerTick = night
                ? 10_000 / (DayConfig.NIGHT_MINUTES.get() * 1200.0)
                : 14_000 / (DayConfig.DAYLIGHT_MINUTES.get() * 1200.0);
        carry += ticksPerTick;
        long whole = (long) Math.floor(carry);
        carry -= whole;
        long newTime = before + whole;
        // Writes only when the result differs from the game's own +1.
        if (newTime != overworld.m_46468_()) overworld.m_8615_(newTime);
        // clients run the clock one tick per tick on their own: correct them on
        // every jump, and once a second while the time stands still
        if (whole != 1) {
            // Sends on a forward jump, or every 20 ticks while the time stands still. A step of
            // exactly one needs no message, since clients advance one tick themselves.
            if (whole > 0 || tick % 20 == 0) {
                var pkt = new ClientboundSetTimePacket(overworld.m_46467_(), newTime, false);
                overworld.m_7654_().m_6846_().m_11268_(pkt);
            }
        }
    }

    /** One-line status of the day length. */
    static String describe(ServerLevel level) {
        long day = Math.floorMod(level.m_46468_(), DAY);
        if (!DayConfig.ENABLED.get()) {
            return "The day is the game's own: 20 real minutes. Time of day " + day + ".";
        }
        return String.format(
                "The day is %.0f real minutes of light and %.0f of night (%.1f game days to a real day). "
                        + "It is %s, time of day %d.",
                DayConfig.DAYLIGHT_MINUTES.get(), DayConfig.NIGHT_MINUTES.get(),
                dayTicksPerRealDay() / DAY, night(day) ? "night" : "day", day);
    }
}
