/*
 * Renders the client's radar image from a RadarPacket. Each echo and particle patch becomes a Cell
 * with its geometry worked out once, then every pixel of an N by N grid over the packet's area
 * asks every cell for its dBZ. The pixel keeps the strongest value and that cell's precipitation
 * type, and maps the pair through the matching colour table. The texture and its location are
 * created on the first build and reused, so location() returns null until build has run once.
 */
package xyz.fennerix.storms.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.storms.net.RadarPacket;

/**
 * The radar image, built client-side from the storm cells in a {@link RadarPacket}. A dBZ field is
 * computed per pixel across the whole map view, straight from each storm's own shape:
 *
 * <ul>
 *   <li><b>Cyclones</b> read as a pinwheel of spiral rain bands around a core, with a clear eye
 *       once they reach hurricane strength.</li>
 *   <li><b>Tornadic storms</b> read as a main core with a hook echo and a weak-echo notch.</li>
 *   <li><b>Squall lines and derechos</b> read as a convective leading edge with trailing rain.</li>
 * </ul>
 *
 * Each storm is drawn with <i>its own</i> threshold table (rain in greens, yellows and reds,
 * snow as pale blues, sand as tans).
 */
final class EchoField {

    /**
     * Side length of the square image in pixels; each build costs N*N times the number of cells.
     */
    private static final int N = 160;

    /**
     * Shared by every build; only build assigns it and location, and both stay null before the
     * first packet.
     */
    @Nullable private static DynamicTexture texture;
    @Nullable private static ResourceLocation location;

    private EchoField() {}

    @Nullable
    static ResourceLocation location() { return location; }

    static void build(RadarPacket p) {
        if (texture == null) {
            texture = new DynamicTexture(N, N, true);
            texture.m_117960_(true, false); // linear filtering, no mipmaps
            location = Minecraft.m_91087_().m_91097_()
                    .m_118490_("auren_radar_echo", texture);
        }
        NativeImage img = texture.m_117991_();
        // With no image to write into, the build stops before touching pixels or the upload call.
        if (img == null) return;

        // The view covers cells minus two grid cells, centred on the packet centre; for example
        // cells 12 and cellSize 100 give span 1000, x0 = centreX - 500 and 6.25 blocks per pixel.
        double span = (p.cells - 2) * (double) p.cellSize;
        double x0 = p.centreX - span / 2.0;
        double z0 = p.centreZ - span / 2.0;
        double step = span / N;

        // one precomputed shape per echo or particle; null where nothing is drawn
        int count = p.echoes.size() + p.particles.size();
        // Sized for both lists; an echo's Cell can be null and the pixel loop skips it.
        Cell[] cells = new Cell[count];
        int k = 0;
        for (var e : p.echoes) cells[k++] = Cell.of(e);
        for (var ps : p.particles) cells[k++] = Cell.of(ps);

        for (int j = 0; j < N; j++) {
            // Samples at pixel centres, hence the half-pixel offset.
            double z = z0 + (j + 0.5) * step;
            for (int i = 0; i < N; i++) {
                double x = x0 + (i + 0.5) * step;
                float best = 0f;
                int kind = 0;
                for (Cell c : cells) {
                    if (c == null) continue;
                    double dx = x - c.x, dz = z - c.z;
                    // A square test against reach skips the costlier dbz call, and it also cuts
                    // off anything a cell would draw outside that box.
                    if (Math.abs(dx) > c.reach || Math.abs(dz) > c.reach) continue;
                    float d = c.dbz(dx, dz);
                    // Starting from 0 means zero or negative dBZ never colours a pixel, and on a
                    // tie the earlier cell's type is kept.
                    if (d > best) { best = d; kind = c.ptype; } // strongest cell wins — a radar composite
                }
                img.m_84988_(i, j, colour(best, kind));
            }
        }
        texture.m_117985_();
    }

    /** One echo's shape, baked into the numbers a pixel asks about again and again. */
    private static final class Cell {
        /**
         * fx and fz are the unit heading vector, and reach is the half-width of the square box
         * tested in build.
         */
        double x, z, size, reach, fx, fz;
        int seed, stage, ptype, shape;
        float peak;
        boolean strat, hurricane;

        /** A dry cloud draws nothing on the radar. */
        @Nullable
        static Cell of(RadarPacket.Echo e) {
            if (!e.rain() && e.kind().equals("cloud")) return null;
            Cell c = new Cell();
            c.x = e.x(); c.z = e.z();
            c.stage = e.stage();
            // Deterministic per storm id, so a storm's noise pattern is the same on every build.
            c.seed = (int) (e.id() * 31L + 7);
            double r = Math.toRadians(e.heading());
            // Heading 0 points along +z and heading 90 along -x.
            c.fx = -Math.sin(r); c.fz = Math.cos(r);

            String kind = e.kind();
            boolean snow = kind.contains("snow") || kind.contains("blizzard");
            c.ptype = snow ? 1 : 0;

            // Checked in order: cyclone, then tornado or max 4 and up unless snow, then squall or
            // derecho, then an ordinary cell; a snowy tornado falls through to the later branches.
            if (e.cyclone()) {
                c.shape = 1;
                // A cyclone is drawn at least 650 blocks across its radius, however small its
                // reported size.
                c.size = Math.max(e.size() * 2.6, 650);
                c.hurricane = e.stage() >= 5;
                c.reach = c.size * 1.05;
            } else if (!snow && (kind.equals("tornado") || e.max() >= 4)) {
                c.shape = 2;
                c.size = e.size();
                c.reach = c.size * 1.5;
            } else if (kind.equals("squall") || kind.equals("derecho")) {
                c.shape = 3;
                c.size = e.size();
                c.reach = c.size * 1.9;
                // Cyclone and tornado shapes use fixed numbers in dbz and never read peak.
                c.peak = kind.equals("derecho") ? 56 : 52;
            } else {
                c.size = e.size();
                c.reach = c.size * 1.45;
                if (snow) {
                    c.peak = e.stage() >= 1 ? 36 : 28;
                    c.strat = e.stage() < 1;
                } else switch (Math.min(4, e.stage())) {
                    case 0 -> { c.strat = true; c.peak = 33; }
                    case 1 -> { c.peak = 50; }
                    case 2 -> { c.peak = 54; }
                    case 3 -> { c.peak = 61; }
                    default -> { c.peak = 58; }
                }
            }
            return c;
        }

        /** A snowstorm or sandstorm particle patch, drawn as weak stratiform snow or sand. */
        static Cell of(RadarPacket.Particle ps) {
            Cell c = new Cell();
            c.x = ps.x(); c.z = ps.z();
            c.size = ps.size();
            c.reach = c.size * 1.45;
            // Integer position as seed, e.g. x 10 and z 3 give 313.
            c.seed = ps.x() * 31 + ps.z();
            boolean snow = ps.type().equals("snowstorm");
            c.ptype = snow ? 1 : 2;
            c.peak = snow ? 30 : 20;
            c.strat = true;
            // Particles have no heading, so they get one fixed along +x (fz stays 0).
            c.fx = 1.0;
            return c;
        }

        /** Equivalent reflectivity in dBZ at the given offset from this storm's centre. */
        float dbz(double dx, double dz) {
            double r = Math.sqrt(dx * dx + dz * dz);
            // Distance in units of the storm's size, so 1.0 is the storm's nominal edge.
            double u = r / size;
            double n = fbm(dx, dz, seed);

            if (shape == 1) {
                // a pinwheel: two spiral arms, their pitch tightening towards the centre
                if (u > 1.05 || (hurricane && u < 0.07)) return 0;
                double th = Math.atan2(-dz, dx);
                // The 2 times theta term makes two arms, and the log term twists them: going from
                // u 1 to u 0.5 shifts the phase by about 4.2 radians.
                double band = 0.5 + 0.5 * Math.cos(2.0 * th + 6.0 * Math.log(Math.max(u, 0.05)) + n * 0.9);
                double d;
                if (u < 0.18) d = (hurricane ? 50 : 42) + n * 4;          // the eye wall
                else d = (40 - 20 * u) * (0.35 + 0.95 * band * band) + n * 5;
                // The outer rim fades by 25 dBZ over its last 0.2 sizes.
                if (u > 0.85) d -= (u - 0.85) / 0.2 * 25;
                return (float) d;
            }

            // Offsets projected onto the heading and onto its perpendicular.
            double fwd = dx * fx + dz * fz;
            double side = dx * (-fz) + dz * fx;

            if (shape == 2) {
                // a main core plus a hook echo with a weak-echo notch, sampled in polar coordinates
                // around the storm's heading so the geometry rotates with the storm.
                double f = fwd / size, rt = side / size;
                // The core ellipse sits 0.42 sizes ahead and 0.38 sizes to the negative side,
                // stretched to 0.68 sideways; it gives 62 at its centre and 12 at its rim.
                double ef = f - 0.42, er = (rt + 0.38) / 0.68;
                double ue = Math.sqrt(ef * ef + er * er);
                double main = ue < 1.0 ? 62 - 50 * Math.pow(ue, 1.5) + n * 4 : 0;
                double dm = Math.sqrt(f * f + rt * rt);
                double a = Math.atan2(rt, f);
                // Shifted into 0 to 2 pi so the hook's angle window is one simple range.
                if (a < 0) a += Math.PI * 2;
                double hook = 0;
                double a0 = Math.toRadians(95), a1 = Math.toRadians(250);
                if (a >= a0 && a <= a1) {
                    // Over the window the hook widens from radius 0.14, width 0.04 and 42 dBZ at
                    // 95 degrees to radius 0.34, width 0.07 and 52 dBZ at 250 degrees.
                    double t = (a1 - a) / (a1 - a0);
                    double rc = 0.34 - 0.2 * t;
                    double w = 0.07 - 0.03 * t;
                    hook = (52 - 10 * t) * Math.exp(-(dm - rc) * (dm - rc) / (2 * w * w)) + n * 3;
                }
                double d = Math.max(main, hook);
                // The notch caps echoes near the centre on the forward side, e.g. 18 dBZ at dm
                // 0.1.
                if (dm < 0.3 && (a < a0 || a > Math.toRadians(345))) d = Math.min(d, 14 + dm * 40);
                // Reaches 66 dBZ at the exact centre and fades out by dm 0.06.
                if (stage >= 5 && dm < 0.06) d = Math.max(d, 66 - dm * 100); // bright central spot
                return (float) d;
            }

            if (shape == 3) {
                // a squall line: an elongated convective leading edge and a band of plain rain
                // trailing off behind it.
                double lf = fwd / size, ls = side / (size * 1.8);
                // The leading edge spans 1.8 sizes sideways but only 0.45 sizes along the heading.
                double lead = profile(Math.sqrt((lf / 0.45) * (lf / 0.45) + ls * ls), peak, false);
                // Trailing rain runs up to 1.1 sizes behind, falling linearly toward the back and
                // toward the ends; at lf -0.55 on the axis it gives 15 dBZ.
                double trail = (lf < 0 && lf > -1.1 && Math.abs(ls) < 1.0)
                        ? 30 * (1 + lf / 1.1) * (1 - ls * ls) : 0;
                double d = Math.max(lead, trail);
                // Noise is added only where the line or its trail has signal.
                return d <= 0 ? 0 : (float) (d + n * 5);
            }

            // ordinary rain or snow cell: an ellipse stretched along the heading, with a noisy edge.
            double edge = 1.0 + 0.34 * (vnoise(dx / (size * 0.5), dz / (size * 0.5), seed + 11) * 2 - 1);
            // Stretched 1.2 times along the heading.
            double ul = Math.sqrt((fwd / 1.2) * (fwd / 1.2) + side * side) / size / Math.max(0.55, edge);
            double d = profile(ul, peak, strat);
            // Returning before noise keeps texture from spilling past the outline.
            if (d <= 0) return 0;
            d += n * (strat ? 6 : 7);
            if (ptype == 1) {
                // snow gets streaky bands running along the heading
                d += (vnoise(fwd / (size * 0.8), side / (size * 0.14), seed + 5) - 0.5) * 14;
            } else if (!strat) {
                // convective cells get extra fine-grained texture
                d += 5 * (vnoise(dx / 140.0, dz / 140.0, seed + 3) * 2 - 1);
            }
            return (float) d;
        }
    }

    /** Reflectivity falls from the peak at the core to 10 dBZ at the fringe; stratiform stays flatter near the core. */
    private static double profile(double u, double peak, boolean strat) {
        if (u >= 1.0 || u < 0) return 0;
        // For peak 50 at u 0.5, a convective cell gives about 36.8 and a stratiform one about
        // 41.3, so stratiform keeps more of its peak toward the core.
        return peak - (peak - 10) * Math.pow(u, strat ? 2.2 : 1.6);
    }

    private static double hash(int i, int j, int s) {
        // The int multiplications wrap around; the final mask drops the sign and the scale maps
        // the result into 0 up to but not including 1.
        int h = i * 374761393 + j * 668265263 + s * 982451653;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0x7fffffff) / 2147483648.0;
    }

    private static double vnoise(double x, double z, int s) {
        // Floor keeps negative coordinates in the right lattice square, and the smoothstep weights
        // remove creases at the lattice lines.
        int i = (int) Math.floor(x), j = (int) Math.floor(z);
        double fx = x - i, fz = z - j;
        double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        double a = hash(i, j, s), b = hash(i + 1, j, s);
        double c = hash(i, j + 1, s), d = hash(i + 1, j + 1, s);
        double top = a + (b - a) * u, bot = c + (d - c) * u;
        return top + (bot - top) * v;
    }

    /** Two octaves of value noise, the finer one rotated against the coarser, mapped to [-1, 1]. */
    private static double fbm(double x, double z, int s) {
        // The finer octave is rotated 30 degrees; the two scales are 70 and 26 blocks per lattice
        // step.
        double rx = 0.866 * x - 0.5 * z, rz = 0.5 * x + 0.866 * z;
        return (0.62 * vnoise(x / 70.0, z / 70.0, s) + 0.38 * vnoise(rx / 26.0, rz / 26.0, s + 7)) * 2 - 1;
    }

    // ── colour scales: each row is dBZ threshold, r, g, b, alpha ──

    private static final float[][] RAIN = {
            {9, 0, 110, 50, 0}, {14, 0, 150, 60, 150}, {25, 40, 205, 40, 190},
            {35, 240, 230, 40, 210}, {45, 255, 150, 20, 222}, {52, 230, 40, 30, 232},
            {60, 205, 0, 205, 240}, {67, 255, 255, 255, 248},
    };
    /**
     * Thresholds in each table rise row by row, and the first row's alpha is 0, so the faintest
     * echoes fade in from clear.
     */
    private static final float[][] SNOW = {
            {7, 90, 140, 215, 0}, {11, 120, 170, 230, 130}, {20, 170, 205, 255, 185},
            {30, 225, 235, 255, 222}, {40, 255, 255, 255, 240},
    };
    private static final float[][] SAND = {
            {7, 170, 130, 70, 0}, {10, 190, 150, 85, 140}, {18, 220, 180, 110, 200},
            {26, 240, 215, 160, 225},
    };

    private static int colour(float dbz, int ptype) {
        float[][] t = ptype == 1 ? SNOW : (ptype == 2 ? SAND : RAIN);
        // At or below the first threshold the pixel is left fully transparent (0).
        if (dbz <= t[0][0]) return 0;
        float[] lo = t[0], hi = t[t.length - 1];
        // Finds the two rows that bracket dbz; above the last threshold lo and hi are both the
        // last row, so f is 0 and that colour is used.
        for (int i = 1; i < t.length; i++) {
            if (dbz <= t[i][0]) { lo = t[i - 1]; hi = t[i]; break; }
            lo = t[i];
        }
        // For rain at 30 dBZ, between 25 and 35, f is 0.5, giving r 140, g 217, b 40 and alpha
        // 200.
        float f = hi == lo ? 0 : Math.min(1, (dbz - lo[0]) / (hi[0] - lo[0]));
        int r = (int) (lo[1] + (hi[1] - lo[1]) * f);
        int g = (int) (lo[2] + (hi[2] - lo[2]) * f);
        int b = (int) (lo[3] + (hi[3] - lo[3]) * f);
        int a = (int) (lo[4] + (hi[4] - lo[4]) * f);
        return (a << 24) | (b << 16) | (g << 8) | r; // NativeImage takes ABGR
    }
}
