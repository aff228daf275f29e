/* Stand-in for Minecraft's EnchantmentHelper (1.20.1, SRG names): reads enchantment levels off stacks. */
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getItemEnchantmentLevel: the level in the stack's Enchantments list, 0 when absent. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        String id = enchantment.id().toString();
        for (Tag t : stack.m_41785_()) {
            if (t instanceof CompoundTag e && e.m_128461_("id").equals(id)) return e.m_128451_("lvl");
        }
        return 0;
    }
}
