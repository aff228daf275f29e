/* Stand-in for Minecraft's WorldBorder (1.20.1, SRG names): the default border, 29,999,984 blocks out. */
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /** isWithinBounds(x, z) */
    public boolean m_156093_(double x, double z) { return Math.abs(x - centreX) < size / 2 && Math.abs(z - centreZ) < size / 2; }

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) { return Math.abs(pos.m_123341_()) < 29_999_984 && Math.abs(pos.m_123343_()) < 29_999_984; }

    private double centreX;

    private double centreZ;

    private double size = 59999968;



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
