/* Stand-in for Minecraft's BlockPos (1.20.1, SRG names): a block's position, and its mutable form. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** asLong: x and z in 26 bits each, y in 12. */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | (long) m_123342_() & 0xFFFL;
    }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) { return new BlockPos(x, y, z).m_121878_(); }

    /** relative(direction) */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }

    /** betweenClosed: every position in the box, corners included. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        // Builds every position up front as a new immutable BlockPos in a list. Vanilla yields
        // them lazily through one reused mutable position, so callers there must call immutable
        // before keeping one, while here any kept element stays valid.
        List<BlockPos> all = new ArrayList<>();
        for (int y = Math.min(a.m_123342_(), b.m_123342_()); y <= Math.max(a.m_123342_(), b.m_123342_()); y++)
            for (int z = Math.min(a.m_123343_(), b.m_123343_()); z <= Math.max(a.m_123343_(), b.m_123343_()); z++)
                for (int x = Math.min(a.m_123341_(), b.m_123341_()); x <= Math.max(a.m_123341_(), b.m_123341_()); x++)
                    all.add(new BlockPos(x, y, z));
        return all;
    }

    /** north(n) */
    public BlockPos m_122013_(int n) { return m_7918_(0, 0, -n); }

    /** south(n) */
    public BlockPos m_122020_(int n) { return m_7918_(0, 0, n); }

    /** west(n) */
    public BlockPos m_122025_(int n) { return m_7918_(-n, 0, 0); }

    /** east(n) */
    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); }

    /** mutable */
    public MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); }

    /** getCenter */
    public net.minecraft.world.phys.Vec3 m_252807_() { return net.minecraft.world.phys.Vec3.m_82512_(this); }

    /** containing(Position) */
    public static BlockPos m_274446_(net.minecraft.world.phys.Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** containing: the block holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** below(n) */
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }

    /** relative(direction, n) */
    public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }

    /** above(n) */
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }

    /** above */
    public BlockPos m_7494_() { return m_6630_(1); }

    /** below */
    public BlockPos m_7495_() { return m_6625_(1); }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** immutable */
    public BlockPos m_7949_() { return this; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        /** move(direction) */
        public MutableBlockPos m_122173_(net.minecraft.core.Direction d) { return m_122184_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }

        /** move */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            m_142451_(m_123341_() + dx);
            m_142448_(m_123342_() + dy);
            m_142443_(m_123343_() + dz);
            return this;
        }

        /** setY */
        @Override
        public MutableBlockPos m_142448_(int y) { super.m_142448_(y); return this; }

        /** immutable */
        @Override
        public BlockPos m_7949_() { return new BlockPos(m_123341_(), m_123342_(), m_123343_()); }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int px, int py, int pz) {
            m_142451_(px);
            m_142448_(py);
            m_142443_(pz);
            return this;
        }
    }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }
}
