/* Stand-in for Minecraft's DyeableLeatherItem (1.20.1, SRG names): an item whose colour is kept in its tag's display.color. */
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
    /** getColor: the dyed colour, or leather's brown. */
    default int m_41121_(ItemStack stack) {
        CompoundTag display = stack.m_41784_().m_128469_("display");
        return display.m_128441_("color") ? display.m_128451_("color") : 0xA06540;
    }

    /** setColor */
    default void m_41115_(ItemStack stack, int color) { stack.m_41698_("display").m_128405_("color", color); }
}
