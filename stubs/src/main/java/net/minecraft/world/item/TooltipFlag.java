/* Stand-in for Minecraft's TooltipFlag (1.20.1, SRG names): whether a tooltip shows advanced details. */
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    /** isAdvanced */
    boolean m_7050_();
}
