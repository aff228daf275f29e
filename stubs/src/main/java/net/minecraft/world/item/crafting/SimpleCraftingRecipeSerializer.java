/* Stand-in for Minecraft's SimpleCraftingRecipeSerializer (1.20.1, SRG names): makes a custom crafting recipe from its JSON's category. */
package net.minecraft.world.item.crafting;

import java.util.Locale;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    /** fromJson: "category" is optional and defaults to misc. */
    @Override
    public T m_6729_(ResourceLocation id, JsonObject json) {
        String category = json.has("category") ? json.get("category").getAsString() : "misc";
        return constructor.m_246561_(id, CraftingBookCategory.valueOf(category.toUpperCase(Locale.ROOT)));
    }

    /** Makes the recipe. */
    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        /** create */
        T m_246561_(ResourceLocation id, CraftingBookCategory category);
    }
}
