/* Stand-in for Minecraft's VoxelShape (1.20.1, SRG names): a block's shape, here only empty or a full cube. */
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) { this.empty = empty; }

    /** isEmpty */
    public boolean m_83281_() { return empty; }
}
