/* Stand-in for Minecraft's PotionUtils (1.20.1, SRG names): the potion a stack holds, from its "Potion" tag. */
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private PotionUtils() {}

    /** getPotion: the stack's "Potion" tag (namespace dropped), else EMPTY. */
    public static Potion m_43579_(ItemStack stack) {
        if (stack.m_41783_() == null) return Potions.f_43598_;
        String id = stack.m_41783_().m_128461_("Potion");
        return Potions.BY_ID.getOrDefault(id.substring(id.indexOf(':') + 1), Potions.f_43598_);
    }
}
