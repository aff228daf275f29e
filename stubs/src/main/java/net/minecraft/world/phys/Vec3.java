/* Stand-in for Minecraft's Vec3 (1.20.1, SRG names): a point or motion in doubles. */
package net.minecraft.world.phys;

public class Vec3 {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    /** x */
    public final double f_82479_;
    /** y */
    public final double f_82480_;
    /** z */
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        f_82479_ = x;
        f_82480_ = y;
        f_82481_ = z;
    }

    /**
     * Unlike Minecraft's Vec3, which compares coordinates with Double.compare, this stub uses ==,
     * so a NaN coordinate never equals itself and 0.0 equals -0.0.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vec3 v && v.f_82479_ == f_82479_ && v.f_82480_ == f_82480_ && v.f_82481_ == f_82481_; }

    @Override
    public int hashCode() { return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_); }

    /** lerp */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * delta, f_82480_ + (to.f_82480_ - f_82480_) * delta,
                f_82481_ + (to.f_82481_ - f_82481_) * delta);
    }

    /** horizontalDistanceSqr */
    public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }

    /** scale */
    public Vec3 m_82490_(double k) { return new Vec3(f_82479_ * k, f_82480_ * k, f_82481_ * k); }

    /** atCenterOf */
    public static Vec3 m_82512_(net.minecraft.core.Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }

    /** add */
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }

    /** dot */
    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }

    /** atLowerCornerOf */
    public static Vec3 m_82528_(net.minecraft.core.Vec3i pos) { return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    /** atBottomCenterOf */
    public static Vec3 m_82539_(net.minecraft.core.Vec3i pos) { return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5); }

    /** normalize: the zero vector stays zero. */
    public Vec3 m_82541_() {
        double length = Math.sqrt(m_82556_());
        return length < 1.0E-4 ? new Vec3(0, 0, 0) : m_82490_(1 / length);
    }

    /** multiply(x, y, z) */
    public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }

    /** subtract */
    public Vec3 m_82546_(Vec3 v) { return new Vec3(f_82479_ - v.f_82479_, f_82480_ - v.f_82480_, f_82481_ - v.f_82481_); }

    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** length */
    public double m_82553_() { return Math.sqrt(m_82556_()); }

    /** distanceTo */
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82546_(v).m_82556_()); }

    /** lengthSqr */
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }

    /** distanceToSqr */
    public double m_82557_(Vec3 o) { Vec3 d = m_82546_(o); return d.m_82526_(d); }

    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
