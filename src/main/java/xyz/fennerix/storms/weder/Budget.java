/*
 * Keeps timing meters per named slice in a static map. A caller takes a timestamp from start, does
 * the work, then passes the slice name and timestamp to stop. stop adds the elapsed time, counts
 * the run and keeps the largest single run. report averages each slice over the server ticks since
 * reset, listed in first-run order, and reset clears the meters.
 */
package xyz.fennerix.storms.weder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The cost of each slice of work, measured where the work runs: total time,
 *  number of runs and the worst single run since the last reset.
 */
public final class Budget {

    private Budget() {}

    /** One slice's meters. */
    private static final class Cost {
        long nanos;
        long calls;
        long worst;
    }

    private static final Map<String, Cost> costs = new LinkedHashMap<>();
    /**
     * The server tick of the last reset, which report uses as its starting point.
     */
    private static long sinceTick;

    public static long start() {
        return System.nanoTime();
    }

    public static void stop(String slice, long begun) {
        var took = System.nanoTime() - begun;
        var c = costs.computeIfAbsent(slice, k -> new Cost());
        c.nanos += took;
        c.calls += 1;
        c.worst = Math.max(c.worst, took);
    }

    /** Starts the accounting fresh. */
    public static void reset(long serverTick) {
        costs.clear();
        sinceTick = serverTick;
    }

    /** The meters since the last reset, one line, slices in the order they
     *  first ran: average cost in microseconds per server tick, the worst
     *  single run, and how many runs there were.
     */
    public static String report(long serverTick) {
        // Floored at 1, so a report on the same tick as the reset does not divide by zero.
        long ticks = Math.max(1, serverTick - sinceTick);
        if (costs.isEmpty()) return "nothing has run in " + ticks + " ticks";
        var out = new StringBuilder("over " + ticks + " ticks:");
        // For example, 50,000,000 ns over 100 ticks prints as 500.0 us/tick.
        costs.forEach((slice, c) -> out.append(String.format(" [%s %.1f us/tick, worst run %.0f us, %d runs]",
                slice, c.nanos / 1e3 / ticks, c.worst / 1e3, c.calls)));
        return out.toString();
    }
}
