/*
 * Chooses building plots from a grid of surface heights, with no world needed. survey() walks
 * candidate squares across the town's radius in fixed steps and rejects any square that is too far
 * out, too near the middle, touching a keep-clear disc, not open ground or too uneven, counting
 * each reason in a Tally. It then ranks the rest and keeps the best ones that leave a lane between
 * them. Ground supplies the heights, reading any column outside its grid as BLOCKED, and inClear
 * tests a square against the discs.
 */
package xyz.fennerix.villagers.grow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where a town could put buildings, and where it may not.
 *
 * A plot is a square of open ground. Level means the square and a margin
 * round it stay within maxRise.
 *
 * Kept clear is ground staff have given away; no plot may touch it.
 *
 * Pure: the ground, the ledger and the rules are arguments, so this needs no
 * world.
 */
public final class Plots {
    /** A column with no ground to build on: unread, or not open ground. */
    public static final int BLOCKED = Integer.MIN_VALUE;

    private Plots() {}

    /** The world as a survey reads it: surface height (or BLOCKED) per column. */
    public record Ground(int x0, int z0, int width, int depth, int[] height) {
        /**
         * Columns outside the grid read BLOCKED, so a plot reaching past the area read is refused,
         * while a margin out there is ignored.
         */
        public int at(int x, int z) {
            int i = x - x0, j = z - z0;
            return i < 0 || j < 0 || i >= width || j >= depth
                    ? BLOCKED : height[j * width + i];
        }
    }

    /** A place no town may build within the radius of. */
    public record Clear(int x, int z, int radius, String name) {}

    /**
     * step is the spacing between candidate corners; want caps how many plots survey() returns.
     */
    public record Rules(int size, int margin, int maxRise, int gap,
                        int minFromCentre, int radius, int step, int want) {}

    /**
     * x, z is the low corner; y is the rounded mean ground height inside the plot; rise is the
     * height spread over the plot and its margin. With size 13, centreX is x + 6.
     */
    public record Plot(int x, int z, int size, int y, int rise, int distance) {
        public int centreX() { return x + size / 2; }
        public int centreZ() { return z + size / 2; }
    }

    /** How many plots a survey looked at, turned down and found fit, and why. */
    public static final class Tally {
        /**
         * looked counts every candidate, including those dropped as beyond the radius, which no
         * other field counts; fit is set once, from the list of fit plots, before any are chosen.
         */
        public int looked, blocked, rough, keptClear, tooNear, fit;
    }

    public static List<Plot> survey(Ground ground, int cx, int cz,
                                    List<Clear> clear, Rules rules, Tally tally) {
        List<Plot> fit = new ArrayList<>();
        // Corners start radius below the middle and stop while the whole square still ends within
        // radius above it: with the middle at 0, radius 96, size 13 and step 2, z runs -96 to 82.
        for (int z = cz - rules.radius(); z + rules.size() <= cz + rules.radius(); z += rules.step()) {
            for (int x = cx - rules.radius(); x + rules.size() <= cx + rules.radius(); x += rules.step()) {
                tally.looked++;
                // Only plots wholly inside the town's limit.
                int mx = x + rules.size() / 2, mz = z + rules.size() / 2;
                int distance = (int) Math.round(Math.hypot(mx - cx, mz - cz));
                // The centre must lie within radius minus half the size, 90 for radius 96 and size
                // 13; these candidates are dropped without a tally reason.
                if (distance > rules.radius() - rules.size() / 2) continue;
                if (distance < rules.minFromCentre()) { tally.tooNear++; continue; }
                if (inClear(clear, x, z, rules.size())) { tally.keptClear++; continue; }

                // The plot must be open ground; the plot and its margin together
                // must be nearly level.
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                long sum = 0;
                boolean open = true;
                scan:
                for (int j = -rules.margin(); j < rules.size() + rules.margin(); j++) {
                    for (int i = -rules.margin(); i < rules.size() + rules.margin(); i++) {
                        int h = ground.at(x + i, z + j);
                        // inside marks the plot proper; the ring of width margin around it is the
                        // margin.
                        boolean inside = i >= 0 && j >= 0 && i < rules.size() && j < rules.size();
                        if (h == BLOCKED) {
                            if (inside) { open = false; break scan; }
                            continue;   // the margin may be blocked
                        }
                        lo = Math.min(lo, h);
                        hi = Math.max(hi, h);
                        if (inside) sum += h;
                    }
                }
                if (!open) { tally.blocked++; continue; }
                // lo and hi span both the plot and its margin, so a bank in the margin can fail a
                // plot that is level itself.
                if (hi - lo > rules.maxRise()) { tally.rough++; continue; }
                // The mean uses the plot's own columns only, 169 of them for size 13, rounded to
                // the nearest block.
                fit.add(new Plot(x, z, rules.size(), (int) Math.round((double) sum / (rules.size() * rules.size())),
                        hi - lo, distance));
            }
        }
        tally.fit = fit.size();

        // Lowest score first: distance in bands of eight blocks, plus six for
        // each block of rise; ties go to the nearer, then by position.
        fit.sort(Comparator.comparingInt((Plot p) -> (p.distance() / 8) * 8 + p.rise() * 6)
                .thenComparingInt(Plot::distance).thenComparingInt(Plot::x).thenComparingInt(Plot::z));
        List<Plot> chosen = new ArrayList<>();
        for (Plot p : fit) {
            // Stops once want plots are chosen; a lower-ranked plot is passed over only when it
            // clashes with one already taken.
            if (chosen.size() >= rules.want()) break;
            boolean clash = false;
            for (Plot c : chosen)       // within the gap of a plot already chosen
                if (p.x() < c.x() + c.size() + rules.gap() && c.x() < p.x() + p.size() + rules.gap()
                        && p.z() < c.z() + c.size() + rules.gap() && c.z() < p.z() + p.size() + rules.gap()) {
                    clash = true;
                    break;
                }
            if (!clash) chosen.add(p);
        }
        return chosen;
    }

    /** Does the plot touch any keep-clear disc? The plot itself, not its centre. */
    static boolean inClear(List<Clear> clear, int x, int z, int size) {
        for (Clear c : clear) {
            // nx, nz clamp the disc's centre into the square, giving the square's nearest column
            // to it: with the square spanning 0 to 12 and a centre at x 20, z 5, that column is
            // 12, 5, which is 8 away, so a radius of 8 touches.
            int nx = Math.max(x, Math.min(c.x(), x + size - 1));
            int nz = Math.max(z, Math.min(c.z(), z + size - 1));
            if (Math.hypot(nx - c.x(), nz - c.z()) <= c.radius()) return true;
        }
        return false;
    }
}
