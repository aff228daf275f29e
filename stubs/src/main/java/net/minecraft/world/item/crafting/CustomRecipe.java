/* Stand-in for Minecraft's CustomRecipe (1.20.1, SRG names): a crafting recipe whose matching is code, not a pattern. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final ResourceLocation id;

    public CustomRecipe(ResourceLocation id, CraftingBookCategory category) {
        this.id = id;
        this.category = category;
    }

    @Override
    public CraftingBookCategory m_245232_() { return category; }

    @Override
    public ResourceLocation m_6423_() { return id; }
}
