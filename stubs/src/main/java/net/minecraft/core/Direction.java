/* Stand-in for Minecraft's Direction (1.20.1): the six faces of a block. */
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** getStepX */
    public int m_122429_() { return this == WEST ? -1 : this == EAST ? 1 : 0; }

    /** getStepY */
    public int m_122430_() { return this == DOWN ? -1 : this == UP ? 1 : 0; }

    /** getStepZ */
    public int m_122431_() { return this == NORTH ? -1 : this == SOUTH ? 1 : 0; }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override
        public java.util.Iterator<Direction> iterator() { return java.util.List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
