/*
 * Builds the network's knot list from the lines' point lists. compute() intersects every segment
 * of each line with every segment of each later line, adds both ends of every line, then drops any
 * knot within 4 blocks of one already kept, and publishes the result as an immutable list. all()
 * and at() read that shared list, so they find nothing until compute() has run. spot() gives a
 * knot's current position, which at() measures against, while the stored x and z stay fixed.
 */
package xyz.fennerix.auren.otherworld;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.aedre.Lines;

/**
 * The knots of the line network: every place two lines cross, plus both ends of every line.
 * Knots closer than 4 blocks to an earlier one are merged into it. With wyrd.drift on, a knot's
 * spot moves by a few blocks each Wyrd tide.
 */
public final class Knots {

    private Knots() {}

    /** One crossing or line end. */
    public record Knot(String id, double x, double z, List<String> lines, String kind) {
        public double distance(double px, double pz) {
            return Math.hypot(px - x, pz - z);
        }
    }

    /**
     * Starts empty and is swapped for a new list on each compute(), so readers keep the old list
     * until the swap.
     */
    private static List<Knot> all = List.of();

    /** Recomputes all knots from the given lines. Knots within 4 blocks of an earlier one are dropped. */
    public static void compute(List<Lines.Line> lines) {
        // Crossings are added before line ends, so when the merge below finds a crossing and an
        // end within 4 blocks, the crossing is the one kept.
        List<Knot> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            for (int j = i + 1; j < lines.size(); j++) {
                Lines.Line p = lines.get(i);
                Lines.Line q = lines.get(j);
                int n = 0;
                for (int s = 0; s + 1 < p.points.size(); s++) {
                    for (int t = 0; t + 1 < q.points.size(); t++) {
                        double[] hit = cross(p.points.get(s), p.points.get(s + 1), q.points.get(t), q.points.get(t + 1));
                        // n counts hits per line pair from 1, so two crossings of lines A and B
                        // get ids A+B#1 and A+B#2.
                        if (hit != null) out.add(new Knot(p.name + "+" + q.name + "#" + (++n), hit[0], hit[1], List.of(p.name, q.name), "cross"));
                    }
                }
            }
        }
        // Every line needs at least one point; a single-point line yields a start and an end at
        // the same spot, and the merge drops the second.
        for (Lines.Line l : lines) {
            double[] a = l.points.get(0);
            double[] b = l.points.get(l.points.size() - 1);
            out.add(new Knot(l.name + "/start", a[0], a[1], List.of(l.name), "end"));
            out.add(new Knot(l.name + "/end",   b[0], b[1], List.of(l.name), "end"));
        }
        List<Knot> merged = new ArrayList<>();
        for (Knot k : out) {
            boolean dup = false;
            // A knot is tested only against knots already kept: with knots at 0, 3 and 6 on one
            // axis, 3 is dropped (3 from 0) but 6 is kept (6 from 0).
            for (Knot m : merged) if (m.distance(k.x, k.z) < 4.0) { dup = true; break; }
            if (!dup) merged.add(k);
        }
        all = List.copyOf(merged);
    }

    /** Intersection point of segments a-b and c-d, or null if they are parallel or don't meet. */
    static double[] cross(double[] a, double[] b, double[] c, double[] d) {
        double rx = b[0] - a[0], rz = b[1] - a[1];
        double sx = d[0] - c[0], sz = d[1] - c[1];
        // den is the 2D cross product of the two directions; near zero means parallel or
        // collinear, so even overlapping collinear segments give no knot.
        double den = rx * sz - rz * sx;
        if (Math.abs(den) < 1e-9) return null;
        // t is the fraction along a-b and u the fraction along c-d; for a=(0,0), b=(10,0),
        // c=(5,-5), d=(5,5), den is 100 and t = u = 0.5, giving (5,0).
        double t = ((c[0] - a[0]) * sz - (c[1] - a[1]) * sx) / den;
        double u = ((c[0] - a[0]) * rz - (c[1] - a[1]) * rx) / den;
        // The bounds are inclusive, so segments that only touch at an endpoint still count as
        // crossing.
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new double[]{a[0] + t * rx, a[1] + t * rz};
    }

    public static List<Knot> all() { return all; }

    /** The nearest knot within reach of a position (drift included); null if none. */
    public static Knot at(MinecraftServer server, double x, double z) {
        double reach = OtherworldConfig.SPEC.isLoaded() ? OtherworldConfig.KNOT_REACH.get() : 12.0D;
        Knot best = null;
        // The best distance starts at the reach, so a knot farther than the reach is never picked.
        double bestDistance = reach;
        for (Knot k : all) {
            double[] spot = spot(server, k);
            double d = Math.hypot(x - spot[0], z - spot[1]);
            // The comparison uses <=, so of two knots at equal distance the later one in the list
            // wins.
            if (d <= bestDistance) { bestDistance = d; best = k; }
        }
        return best;
    }

    /** Where a knot sits right now: its designed position, drifted this tide if wyrd.drift is on. */
    public static double[] spot(MinecraftServer server, Knot k) {
        // With no server or drift off, the designed position is returned unchanged.
        if (server == null || !Ow.on("wyrd.drift")) return new double[]{k.x, k.z};
        long tide = Wyrd.tideIndex(server);
        // The seed depends only on the knot id's hash and the tide index, so every call within one
        // tide gives the same offset for a knot and a new tide gives a new one.
        SplittableRandom r = new SplittableRandom(k.id.hashCode() * 31L + tide);
        int b = OtherworldConfig.DRIFT_BLOCKS.get();
        // Each axis moves by a whole number in -b..b; with b = 3 that is -3 to 3, and with b = 0
        // the knot stays put.
        return new double[]{k.x + r.nextInt(-b, b + 1), k.z + r.nextInt(-b, b + 1)};
    }
}
