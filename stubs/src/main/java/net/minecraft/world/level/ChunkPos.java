/* Stand-in for Minecraft's ChunkPos (1.20.1, SRG names): the 16x16 column a block is in. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public ChunkPos(long key) { this(m_45592_(key), m_45602_(key)); }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * Hashes as 31 × x + z, unlike Minecraft, which mixes both coordinates with its own constants;
     * equal positions still hash equal.
     */
    @Override
    public int hashCode() { return 31 * f_45578_ + f_45579_; }

    /** getMiddleBlockX */
    public int m_151390_() { return (f_45578_ << 4) + 8; }

    /** getMiddleBlockZ */
    public int m_151393_() { return (f_45579_ << 4) + 8; }

    /** toLong */
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }

    /** asLong(x, z) */
    public static long m_45589_(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    /** getX(long) */
    public static int m_45592_(long key) { return (int) (key & 0xFFFFFFFFL); }

    /** getZ(long) */
    public static int m_45602_(long key) { return (int) (key >>> 32 & 0xFFFFFFFFL); }

    /** getMinBlockX */
    public int m_45604_() { return f_45578_ << 4; }

    /** getMinBlockZ */
    public int m_45605_() { return f_45579_ << 4; }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
