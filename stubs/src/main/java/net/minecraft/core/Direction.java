/* Stand-in for Minecraft's Direction (1.20.1, SRG names): the six faces, with their steps. */
package net.minecraft.core;

import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** fromYRot: south at 0, west at 90, north at 180, east at 270. */
    public static Direction m_122364_(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[i];
    }

    /** getOpposite */
    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    /** getClockWise (about the vertical axis) */
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; };
    }

    /** getStepX */
    public int m_122429_() { return x; }

    /** getStepY */
    public int m_122430_() { return y; }

    /** getStepZ */
    public int m_122431_() { return z; }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        /** getRandomDirection */
        public Direction m_235690_(net.minecraft.util.RandomSource random) { return List.of(NORTH, EAST, SOUTH, WEST).get(random.m_188503_(4)); }

        @Override
        public java.util.Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }

    /** getNormal */
    public Vec3i m_122436_() { return new Vec3i(x, y, z); }
}
