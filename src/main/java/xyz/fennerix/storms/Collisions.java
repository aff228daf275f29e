/*
 * Locates where fronts of different systems cross inside a rectangular box at one moment. find
 * keeps only fronts already born and samples each as a polyline across the box. It then tests
 * every segment of one front against every segment of each front from another system. zones then
 * merges nearby crossings into single points. The box is given as {{x0, z0}, {x1, z1}}.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.List;

/**
 * Where two air masses meet: the crossings of fronts belonging to different systems.
 * Pure math.
 */
final class Collisions {
    private Collisions() {}

    /**
     * A crossing point: its coordinates, the two front ids, and the two front types in lowercase
     * joined as "a/b".
     */
    record Point(double x, double z, int a, int b, String kinds) {}

    /** Every pairwise crossing of live fronts from different systems within the box, with
     *  both front ids and their types as "a/b". */
    static List<Point> find(List<Front> fronts, double[][] box,
                            long t) {
        // The index in lines matches the index in live, which the pair loop below relies on.
        List<Front> live = new ArrayList<>();
        for (Front f : fronts) {
            if (f.born <= t) {
                live.add(f);
            }
        }
        double x0 = box[0][0];
        double z0 = box[0][1];
        double x1 = box[1][0];
        double z1 = box[1][1];
        List<double[]> lines = new ArrayList<>();
        for (Front f : live) {
            lines.add(polyline(f, x0, z0, x1, z1, t));
        }
        List<Point> out = new ArrayList<>();
        for (int i = 0; i < live.size(); i++) {
            for (int j = i + 1; j < live.size(); j++) {
                Front fa = live.get(i);
                Front fb = live.get(j);
                if (fa.system == fb.system) {
                    continue;
                }
                double[] p = lines.get(i);
                double[] q = lines.get(j);
                // Each step takes the segment from point (a, a+1) to point (a+2, a+3). The loop
                // bound stops before the last point, which has no segment after it.
                for (int a = 0; a + 3 < p.length; a += 2) {
                    for (int b = 0; b + 3 < q.length; b += 2) {
                        double[] hit = cross(p[a], p[a + 1], p[a + 2], p[a + 3],
                            q[b], q[b + 1], q[b + 2], q[b + 3]);
                        if (hit != null) {
                            // Endpoints count as hits, so a crossing that lands exactly on a
                            // shared sample point can be reported by both neighbouring segments.
                            // zones would merge such duplicates.
                            out.add(new Point(hit[0], hit[1], fa.id, fb.id,
                                fa.type.name().toLowerCase() + "/" + fb.type.name().toLowerCase()));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The front's line in the XZ plane, sampled across the box's lateral span as flat
     *  x, z pairs. */
    static double[] polyline(Front f, double x0, double z0,
                             double x1, double z1, long t) {
        // The front's lateral coordinate at the four corners bounds the part of the front that can
        // pass through the box.
        double[] lats = {f.lateral(x0, z0), f.lateral(x1, z0),
            f.lateral(x0, z1), f.lateral(x1, z1)};
        double lo = Math.min(Math.min(lats[0], lats[1]), Math.min(lats[2], lats[3]));
        double hi = Math.max(Math.max(lats[0], lats[1]), Math.max(lats[2], lats[3]));
        // about one sample per 500 blocks of lateral span, at most 202 samples
        int n = (int) Math.min(200, (hi - lo) / 500.0) + 2;
        double[] pts = new double[n * 2];
        for (int k = 0; k < n; k++) {
            // k runs from 0 to n - 1, so the samples cover lo through hi inclusive.
            double[] p = f.pointAt(lo + (hi - lo) * k / (n - 1), t);
            pts[k * 2] = p[0];
            pts[k * 2 + 1] = p[1];
        }
        return pts;
    }

    /** Segment AB crossing segment CD, or null. */
    private static double[] cross(double ax, double az, double bx,
                                  double bz, double cx, double cz, double dx, double dz) {
        double rx = bx - ax;
        double rz = bz - az;
        double sx = dx - cx;
        double sz = dz - cz;
        // The 2D cross product of the two directions. u is the fraction along AB and v the
        // fraction along CD at the crossing.
        double den = rx * sz - rz * sx;
        if (Math.abs(den) < 1e-9) {
            return null; // parallel: crossing is not a point
        }
        double u = ((cx - ax) * sz - (cz - az) * sx) / den;
        double v = ((cx - ax) * rz - (cz - az) * rx) / den;
        // The bounds are inclusive, so touching at an endpoint counts as a crossing.
        if (u < 0 || u > 1 || v < 0 || v > 1) {
            return null; // the lines cross outside one of the segments
        }
        return new double[]{ax + u * rx, az + u * rz};
    }

    /** Nearby points merged into one each: every cluster sits at its points' average and
     *  keeps the first point's ids and kinds. */
    static List<Point> zones(List<Point> points, double within) {
        List<Point> out = new ArrayList<>();
        // Running x, z sums and counts; points join against the cluster's centroid.
        List<double[]> sums = new ArrayList<>();
        for (Point p : points) {
            int k = -1;
            for (int i = 0; i < out.size(); i++) {
                double[] s = sums.get(i);
                // The first cluster whose current centroid lies within range wins. The result
                // therefore depends on the order of the input points.
                if (Math.hypot(p.x() - s[0] / s[2], p.z() - s[1] / s[2]) < within) {
                    k = i;
                    break;
                }
            }
            if (k < 0) {
                out.add(p);
                sums.add(new double[]{p.x(), p.z(), 1});
            } else {
                double[] s = sums.get(k);
                s[0] += p.x();
                s[1] += p.z();
                s[2] += 1;
                Point q = out.get(k);
                // Example: points at (0, 0) and then (10, 0) leave one cluster at (5, 0) with the
                // first point's ids.
                out.set(k, new Point(s[0] / s[2], s[1] / s[2], q.a(), q.b(), q.kinds()));
            }
        }
        return out;
    }
}
