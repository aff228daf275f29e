/* Stand-in for Minecraft's Vec3i (1.20.1, SRG names): three ints, x, y, z. */
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    /** closerThan(other, distance) */
    public boolean m_123314_(Vec3i o, double distance) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /** distSqr */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getX */
    public int m_123341_() { return x; }

    /** getY */
    public int m_123342_() { return y; }

    /** toShortString */
    public String m_123344_() { return x + ", " + y + ", " + z; }

    /** distToCenterSqr */
    public double m_203193_(net.minecraft.world.phys.Vec3 p) {
        double dx = x + 0.5 - p.f_82479_, dy = y + 0.5 - p.f_82480_, dz = z + 0.5 - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getZ */
    public int m_123343_() { return z; }


    /** setZ */
    protected Vec3i m_142443_(int value) { z = value; return this; }

    /** setY */
    protected Vec3i m_142448_(int value) { y = value; return this; }

    /** setX */
    protected Vec3i m_142451_(int value) { x = value; return this; }

    /** distToCenterSqr */
    public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Prints [1, 2, 3] for (1, 2, 3); vanilla uses Guava's toStringHelper on the runtime class,
     * giving forms such as BlockPos{x=1, y=2, z=3}.
     */
    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
