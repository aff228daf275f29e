/*
 * Models a weather front as a straight line that leaves an origin and moves along its heading at a
 * constant speed. The line is bent sideways by a relief profile: a Gaussian bulge that follows the
 * low, a broad bow and two drifting sine waves. Points are projected onto along-track and lateral
 * axes, and signedDistance subtracts both the distance travelled and the relief, so its sign tells
 * which side of the front a point is on. The anomaly, lift and shear values depend only on that
 * distance and on the front type. save and load round-trip every field through NBT, and copy
 * reuses that round-trip.
 */
package xyz.fennerix.storms;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

final class Front {
    enum Type { COLD, WARM, STATIONARY, OCCLUDED }

    int id;
    int system;
    Type type;
    double ox, oz;
    /**
     * Heading 0 gives direction (0, 1), which is +z; heading 90 gives (-1, 0).
     */
    float heading;            // degrees; travel direction is (-sin h, +cos h)
    double speed;             // blocks per tick
    double strength;
    long born, dies;          // game time
    boolean lineStormsDone;

    double depthScale = 1.0;

    // shape: along-axis relief (blocks, signed);  s = lateral position along the front
    double s0, drift;         // lateral position of the low and its drift per tick
    double bulge, bulgeWidth; // Gaussian bulge of the front around the low
    double bow;               // broad curvature
    double a1, l1, p1, c1;    // mesoscale wave: amplitude, wavelength, phase, drift
    double a2, l2, p2, c2;

    /**
     * The bow term is roughly quadratic for |s| well below 6000 and roughly linear beyond it; at s
     * = 6000 it equals bow × (6000√2 − 6000), about bow × 2485.
     */
    static final double BOW_SCALE = 6000.0;

    double dirX() { return -Math.sin(Math.toRadians(heading)); }
    double dirZ() { return Math.cos(Math.toRadians(heading)); }

    double travelled(long now) { return speed * (now - born); }

    double lateral(double x, double z) {
        // The lateral axis (-dirZ, dirX) is perpendicular to travel. With heading 0 and the origin
        // at (0, 0), lateral is −x.
        return (x - ox) * -dirZ() + (z - oz) * dirX();
    }

    /** Along-axis relief at lateral position s, at game time now. */
    double shape(double s, long now) {
        double t = now - born;
        double v = 0.0;
        if (bulge != 0.0) {
            // The bulge is centred on the moving low, the same point lowAt returns. bulgeWidth
            // must be nonzero whenever bulge is.
            double d = (s - (s0 + drift * t)) / bulgeWidth;
            v += bulge * Math.exp(-d * d);
        }
        if (bow != 0.0) {
            // A positive bow pulls the front back on both sides of s = 0, and a negative bow
            // pushes it forward; at s = 0 the term is always 0.
            v -= bow * (Math.sqrt(BOW_SCALE * BOW_SCALE + s * s) - BOW_SCALE);
        }
        if (a1 != 0.0) {
            // The wave pattern moves sideways at c1 blocks per tick. l1 must be nonzero whenever
            // a1 is, and the same holds for l2 and a2 below.
            v += a1 * Math.sin(2.0 * Math.PI * (s - c1 * t) / l1 + p1);
        }
        if (a2 != 0.0) {
            v += a2 * Math.sin(2.0 * Math.PI * (s - c2 * t) / l2 + p2);
        }
        return v;
    }

    /** Signed distance, along the travel direction, from the front's wiggly axis. */
    double signedDistance(double x, double z, long now) {
        double along = (x - ox) * dirX() + (z - oz) * dirZ();
        // A positive value means the point lies ahead, not yet reached. With heading 0, origin (0,
        // 0), speed 0.5, born 0, now 1000 and no relief, the point (0, 600) gives 600 − 500 = 100.
        return along - travelled(now) - shape(lateral(x, z), now);
    }

    /** Distance to the unwarped front line (no wiggle). */
    double baseDistance(double x, double z, long now) {
        return (x - ox) * dirX() + (z - oz) * dirZ() - travelled(now);
    }

    /** World position of a point on the front axis at lateral coordinate s. */
    double[] pointAt(double s, long now) {
        double d = travelled(now) + shape(s, now);
        // Inverts the projection: along-track offset d and lateral s are mapped back to world x
        // and z.
        return new double[]{ox + dirX() * d - dirZ() * s, oz + dirZ() * d + dirX() * s};
    }

    /** Nearest point on the current (shaped) front axis. */
    double[] nearestPoint(double x, double z, long now) {
        // Reuses the point's own lateral coordinate, so it returns the axis point at the same s
        // rather than a perpendicular foot on the curved axis.
        return pointAt(lateral(x, z), now);
    }

    double lowAt(long now) { return s0 + drift * (now - born); }

    void roll(Random r) {
        // sh is 0.6 at strength 0 and 1.1 at strength 1, so stronger fronts get larger waves.
        double sh = 0.6 + 0.5 * strength;
        // Half the time bow is 0.03–0.15; otherwise it is −0.015 to −0.075. s0, drift, bulge and
        // bulgeWidth are left as they are.
        bow = (0.03 + 0.12 * r.nextDouble()) * (r.nextBoolean() ? 1 : -0.5);
        a1 = (120 + 180 * r.nextDouble()) * sh;
        // Wavelengths fall in 3500–7000 for wave 1 and 900–1800 for wave 2; drifts fall within
        // ±0.06 and ±0.125 blocks per tick.
        l1 = 3500 + 3500 * r.nextDouble();
        p1 = r.nextDouble() * 2 * Math.PI;
        c1 = (r.nextDouble() - 0.5) * 0.12;
        a2 = (40 + 90 * r.nextDouble()) * sh;
        l2 = 900 + 900 * r.nextDouble();
        p2 = r.nextDouble() * 2 * Math.PI;
        c2 = (r.nextDouble() - 0.5) * 0.25;
    }

    /**
     * Temperature anomaly near the front; negative distances lie behind it
     * (where the front has already passed).
     */
    double anomalyC(double x, double z, long now) {
        double sd = signedDistance(x, z, now);
        double s = strength;
        return switch (type) {
            // Behind a cold front it is cooler, reaching −9 × strength at the line and fading to 0
            // by 2500 blocks; for example, strength 1 at sd = −1250 gives −4.5. Within 900 blocks
            // ahead it is slightly warmer.
            case COLD -> sd < 0 ? -9.0 * s * fade(-sd, 2500)
                       : sd < 900 ? 3.0 * s * fade(sd, 900) : 0;
            case OCCLUDED -> sd < 0 ? -3.0 * s * fade(-sd, 1500) : 0;
            // A warm front reverses the pattern: warmer behind and cooler within 1500 blocks
            // ahead.
            case WARM -> sd < 0 ? 5.0 * s * fade(-sd, 2500)
                       : sd < 1500 ? -2.0 * s * fade(sd, 1500) : 0;
            case STATIONARY -> Math.abs(sd) < 600 ? -1.0 * s * fade(Math.abs(sd), 600) : 0;
        };
    }

    /** Lift multiplier near the front; 1.0 means no change. */
    double lift(double x, double z, long now) {
        double sd = signedDistance(x, z, now);
        return switch (type) {
            // Ahead of a cold front, lift peaks at 1 + 0.8 × strength on the line and falls to 1
            // at 700 blocks. Everywhere behind the front it is held at 0.35.
            case COLD -> sd >= 0 && sd < 700 ? 1.0 + 0.8 * strength * fade(sd, 700)
                       : sd < 0 ? 0.35 : 1.0;
            case WARM -> sd >= 0 && sd < 1200 ? 1.1 : 1.0;
            case OCCLUDED -> Math.abs(sd) < 500 ? 1.2 : 1.0;
            case STATIONARY -> Math.abs(sd) < 400 ? 1.15 : 1.0;
        };
    }

    /** Wind shear near the front, decaying with distance from it. */
    double shear(double x, double z, long now) {
        double sd = Math.abs(signedDistance(x, z, now));
        double k = type == Type.COLD ? 1.2 : type == Type.OCCLUDED ? 1.0 : 0.6;
        // Shear decays exponentially with a 900-block scale; a cold front with strength 1 gives
        // 1.2 on the line and about 0.44 at 900 blocks.
        return k * strength * Math.exp(-sd / 900.0);
    }

    private static double fade(double sd, double over) {
        // A linear ramp from 1 at distance 0 down to 0 at distance over, clamped to 0 beyond.
        return Math.max(0.0, 1.0 - sd / over);
    }

    /**
     * Goes through save and load, so the result shares no state with this front.
     */
    Front copy() { return load(save()); }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("id", id);
        t.m_128405_("system", system);
        t.m_128359_("type", type.name());
        t.m_128347_("ox", ox);
        t.m_128347_("oz", oz);
        t.m_128350_("heading", heading);
        t.m_128347_("speed", speed);
        t.m_128347_("strength", strength);
        t.m_128356_("born", born);
        t.m_128356_("dies", dies);
        t.m_128379_("lineStormsDone", lineStormsDone);
        t.m_128347_("depthScale", depthScale);
        // The order of these 13 values must match the indices 0–12 that load reads.
        double[] p = {s0, drift, bulge, bulgeWidth, bow, a1, l1, p1, c1, a2, l2, p2, c2};
        ListTag lt = new ListTag();
        for (double v : p) lt.add(DoubleTag.m_128500_(v));
        t.m_128365_("shape", lt);
        return t;
    }

    static Front load(CompoundTag t) {
        var f = new Front();
        f.id = t.m_128451_("id");
        // Older tags without a system key fall back to the front's own id.
        f.system = t.m_128441_("system") ? t.m_128451_("system") : f.id;
        // A missing or unknown type name becomes COLD.
        try { f.type = Type.valueOf(t.m_128461_("type")); } catch (IllegalArgumentException e) { f.type = Type.COLD; }
        f.ox = t.m_128459_("ox");
        f.oz = t.m_128459_("oz");
        f.heading = t.m_128457_("heading");
        f.speed = t.m_128459_("speed");
        f.strength = t.m_128459_("strength");
        f.born = t.m_128454_("born");
        f.dies = t.m_128454_("dies");
        f.lineStormsDone = t.m_128471_("lineStormsDone");
        f.depthScale = t.m_128441_("depthScale") ? t.m_128459_("depthScale") : 1.0;
        var lt = t.m_128437_("shape", 6); // 6 = TAG_Double
        // A list of any other length leaves every shape field at 0, which gives a straight front.
        if (lt.size() == 13) {
            f.s0 = lt.m_128772_(0);
            f.drift = lt.m_128772_(1);
            f.bulge = lt.m_128772_(2);
            f.bulgeWidth = lt.m_128772_(3);
            f.bow = lt.m_128772_(4);
            f.a1 = lt.m_128772_(5);
            f.l1 = lt.m_128772_(6);
            f.p1 = lt.m_128772_(7);
            f.c1 = lt.m_128772_(8);
            f.a2 = lt.m_128772_(9);
            f.l2 = lt.m_128772_(10);
            f.p2 = lt.m_128772_(11);
            f.c2 = lt.m_128772_(12);
        }
        return f;
    }
}
