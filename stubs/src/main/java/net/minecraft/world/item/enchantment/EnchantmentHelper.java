/* Stand-in for Minecraft's EnchantmentHelper (1.20.1, SRG names): reads enchantment levels off stacks. */
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getEnchantments: each entry of the stack's Enchantments list with its level (a registered enchantment by its registry id). */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (Tag t : stack.m_41785_()) {
            if (t instanceof CompoundTag e) {
                ResourceLocation id = new ResourceLocation(e.m_128461_("id"));
                Enchantment known = ForgeRegistries.ENCHANTMENTS.getValue(id);
                out.put(known != null ? known : new Enchantment(id), e.m_128451_("lvl"));
            }
        }
        return out;
    }

    /** getItemEnchantmentLevel: the level in the stack's Enchantments list, 0 when absent. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        String id = enchantment.id().toString();
        for (Tag t : stack.m_41785_()) {
            if (t instanceof CompoundTag e && e.m_128461_("id").equals(id)) return e.m_128451_("lvl");
        }
        return 0;
    }

    /** setEnchantments: the stack's Enchantments list becomes these. */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        stack.m_41784_().m_128473_("Enchantments");
        enchantments.forEach(stack::m_41663_);
    }
}
