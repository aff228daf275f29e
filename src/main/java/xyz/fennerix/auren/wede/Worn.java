/*
 * Reads and writes named garment slots through WedeCurios, but calls it only once Curios is known
 * to be loaded. Otherwise reads give the empty stack and writes report false. The slot names are
 * passed unchanged to WedeCurios and are shared with the wardrobe.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.compat.curios.WedeCurios;

/**
 * Access to the worn garment slots, backed by Curios when it is loaded.
 */
public final class Worn {

    public static final String CLOAK = "cloak";

    public static final String HOOD = "hood";

    public static final String BROOCH = "brooch";

    /**
     * Null until first asked, then holds the answer.
     */
    private static Boolean curios;

    private Worn() {
    }

    /** Whether Curios is loaded, so that worn slots exist. Checked once and cached. */
    public static boolean available() {
        if (curios == null) {
            curios = ModList.get().isLoaded("curios");
        }
        return curios;
    }

    /** What is worn in a slot; empty when Curios is not loaded. */
    public static ItemStack get(LivingEntity wearer, String slot) {
        return available() ? WedeCurios.get(wearer, slot) : ItemStack.f_41583_;
    }

    /**
     * Put something in a slot. False when Curios is not loaded or the slot could not be set.
     */
    public static boolean set(LivingEntity wearer, String slot, ItemStack stack) {
        // && stops before WedeCurios when Curios is absent.
        return available() && WedeCurios.set(wearer, slot, stack);
    }
}
