/* Stand-in for Minecraft's Shapes (1.20.1, SRG names): the empty shape and the full block. */
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(false);
    private static final VoxelShape EMPTY = new VoxelShape(true);

    private Shapes() {}

    /** empty */
    public static VoxelShape m_83040_() { return EMPTY; }

    /** box: a part of the block (the stand-in keeps only that it is not empty). */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(false) : EMPTY;
    }

    /** block */
    public static VoxelShape m_83144_() { return BLOCK; }
}
