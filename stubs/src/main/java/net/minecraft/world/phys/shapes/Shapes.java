/* Stand-in for Minecraft's Shapes (1.20.1, SRG names): the empty shape and the full block. */
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(false);
    private static final VoxelShape EMPTY = new VoxelShape(true);

    private Shapes() {}

    /** empty */
    public static VoxelShape m_83040_() { return EMPTY; }

    /** box (in block units): a part of the block, not empty. */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { return new VoxelShape(false); }

    /** block */
    public static VoxelShape m_83144_() { return BLOCK; }
}
