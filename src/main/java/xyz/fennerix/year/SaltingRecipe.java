/*
 * A custom crafting recipe that matches a grid holding exactly one salt and one saltable food, in
 * any slots. Its output is a copy of that food tagged AurenKept=salted, with its AurenSpoils tag
 * removed. matches and assemble both rely on saltable(), so assemble skips the salt and picks the
 * same food that matches counted.
 */
package xyz.fennerix.year;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Salting: one salt and one piece of fresh food anywhere in the crafting
 * grid give a salted copy of the food that no longer spoils.
 */
public final class SaltingRecipe extends CustomRecipe {

    public SaltingRecipe(ResourceLocation id, CraftingBookCategory cat) {
        super(id, cat);
    }

    /** Edible, not salt, not one of the excluded foods, still fresh and not
     *  already kept. */
    private static boolean saltable(ItemStack s) {
        // Excludes salt itself and two fixed items, needs a positive Larder.freshLife, and rejects
        // a stack whose tag already has AurenKept, so food is never salted twice.
        return s.m_41614_() && !s.m_150930_(AurenYear.SALT.get())
                && !s.m_150930_(Items.f_42526_) && !s.m_150930_(Items.f_42527_)
                && Larder.freshLife(s) > 0
                && (!s.m_41782_() || !s.m_41783_().m_128441_("AurenKept"));
    }

    @Override
    public boolean m_5818_(CraftingContainer inv, Level level) {
        int salt = 0;
        int food = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (s.m_150930_(AurenYear.SALT.get())) { salt++; continue; }
            // Any other item, including spoiled or already-kept food, makes the whole grid fail.
            if (!saltable(s)) return false;
            food++;
        }
        // Two salts or two foods fail, and so does a grid holding only one of them.
        return salt == 1 && food == 1;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer inv, RegistryAccess reg) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !saltable(s)) continue;
            // The output is the copy from m_255036_(1), and its tag makes saltable() reject it
            // afterwards.
            ItemStack out = s.m_255036_(1);
            out.m_41784_().m_128359_("AurenKept", "salted");
            // Salted food drops its spoil timer.
            out.m_41783_().m_128473_("AurenSpoils");
            return out;
        }
        // Empty only when no saltable food is found, which matches() already rules out.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_8004_(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> m_7707_() { return AurenYear.SALTING.get(); }
}
