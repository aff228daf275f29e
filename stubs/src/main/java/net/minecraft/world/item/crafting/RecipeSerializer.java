/* Stand-in for Minecraft's RecipeSerializer (1.20.1, SRG names): reads a recipe of its type from a recipe JSON. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    /** fromJson */
    T m_6729_(ResourceLocation id, JsonObject json);
}
