/* Stand-in for Minecraft's ItemColor (1.20.1, SRG names): the tint of an item stack's layer. */
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(ItemStack stack, int tintIndex);
}
