/*
 * Implements a crafting recipe that turns one dyeable garment plus a set of distinct dyestuffs
 * into a copy of that garment carrying a mixed dye colour. read scans the grid once and is the
 * single test behind both matching and assembling, so the two always agree on which grids are
 * valid. The overridden members just forward to matches, assemble and the registered serializer.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Dyes a garment: one cloak or hood with one or more distinct dyestuffs
 * (woad, madder, weld) gives one garment carrying the mixed colour. A custom
 * recipe, switched on by a recipe JSON of type auren:dye_garment; its serializer
 * is registered in {@link WedeRegistry}.
 */
public final class DyeGarmentRecipe extends CustomRecipe {
    public DyeGarmentRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /** {@code {garmentSlot, dyeBitMask}}, or null if the grid is not a dyeing. */
    private static int[] read(CraftingContainer grid) {
        // garment holds the first dyeable slot and stuffs ORs the dye bits together; for example,
        // woad and weld give 1 | 4 = 5.
        int garment = -1;
        int stuffs = 0;
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack stack = grid.m_8020_(i);
            if (stack.m_41619_()) continue;
            int stuff = Garments.dyestuff(stack);
            if (stuff != 0) {
                // A second woad would find bit 1 already set, so the whole grid is rejected rather
                // than counted twice.
                if ((stuffs & stuff) != 0) return null; // the same dyestuff twice
                stuffs |= stuff;
            } else if (Garments.isDyeable(stack) && garment < 0) {
                garment = i;
            } else {
                return null; // a second garment, or an unrelated item
            }
        }
        // A lone garment, or dyes with no garment, both fail.
        return garment >= 0 && stuffs != 0 ? new int[]{garment, stuffs} : null;
    }

    public boolean matches(CraftingContainer grid, Level level) {
        return read(grid) != null;
    }

    public ItemStack assemble(CraftingContainer grid, RegistryAccess access) {
        int[] found = read(grid);
        if (found == null) return ItemStack.f_41583_;
        ItemStack out = grid.m_8020_(found[0]).m_255036_(1);
        // The copy keeps the garment's other tags.
        out.m_41784_().m_128405_(Garments.DYE, Garments.mix(found[1]));
        return out;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with room for a garment and one dye fits, such as 1×2 or 2×1.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return WedeRegistry.DYE_GARMENT.get();
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
        return assemble(grid, access);
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        return matches(grid, level);
    }
}
