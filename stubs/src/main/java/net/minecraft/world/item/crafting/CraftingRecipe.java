/* Stand-in for Minecraft's CraftingRecipe (1.20.1, SRG names): a recipe of the crafting grid. */
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
    /** category */
    CraftingBookCategory m_245232_();
}
