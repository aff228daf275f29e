/*
 * Reaches the Galdor and Blót mods only through reflection, so this mod runs whether either, both
 * or neither is installed. Each method first checks that the mod is loaded, then looks up its
 * class and static methods by name. On any reflective failure it falls back to the empty stack.
 */
package xyz.fennerix.laf;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/** Galdor/Blót hooks, reflective: works with neither installed. */
final class Other {

    private Other() {}

    /** A random word item from Galdor, or empty without it. */
    static ItemStack word(RandomSource random) {
        // Checked first, so Class.forName is never tried for a mod that is absent.
        if (!ModList.get().isLoaded("auren_galdor")) return ItemStack.f_41583_;
        try {
            Class<?> words = Class.forName("xyz.fennerix.galdor.Words");
            @SuppressWarnings("unchecked")
            List<String> all = (List<String>) words.getMethod("all").invoke(null);
            if (all.isEmpty()) return ItemStack.f_41583_;
            String word = all.get(random.m_188503_(all.size()));
            Class<?> item = Class.forName("xyz.fennerix.galdor.Words$WordItem");
            return (ItemStack) item.getMethod("of", String.class).invoke(null, word);
        } catch (ReflectiveOperationException e) {
            return ItemStack.f_41583_; // the other mod's API is missing or changed: give nothing
        }
    }

    /** A random rite fragment from Blót, or empty without it. */
    static ItemStack fragment(RandomSource random) {
        if (!ModList.get().isLoaded("auren_blot")) return ItemStack.f_41583_;
        try {
            Class<?> api = Class.forName("xyz.fennerix.blot.BlotApi");
            @SuppressWarnings("unchecked")
            List<String> rites = (List<String>) api.getMethod("riteIds").invoke(null);
            // An empty rite list gives nothing, so no pick is made from it.
            if (rites.isEmpty()) return ItemStack.f_41583_;
            return (ItemStack) api.getMethod("fragment", String.class, int.class).invoke(null,
                    rites.get(random.m_188503_(rites.size())), random.m_188503_(3));
        } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException covers a missing class or method as well as an
            // exception thrown inside the invoked call, which arrives wrapped.
            return ItemStack.f_41583_;
        }
    }
}
