/* Stand-in for Minecraft's WorldBorder (1.20.1, SRG names): the border's centre and size. */
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centreX;
    private double centreZ;
    private double size = 59999968;

    /** isWithinBounds(pos) */
    public boolean m_61937_(net.minecraft.core.BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > centreX - half && pos.m_123341_() < centreX + half
                && pos.m_123343_() + 1 > centreZ - half && pos.m_123343_() < centreZ + half;
    }

    /** getSize */
    public double m_61959_() { return size; }

    /** setSize */
    public void m_61917_(double size) { this.size = size; }

    /** setCenter */
    public void m_61949_(double x, double z) {
        centreX = x;
        centreZ = z;
    }

    /** getCenterZ */
    public double m_6345_() { return centreZ; }

    /** getCenterX */
    public double m_6347_() { return centreX; }
}
