/* Stand-in for Minecraft's ShapelessRecipe (1.20.1, SRG names): a crafting recipe of ingredients in any arrangement. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ShapelessRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final String group;
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public CraftingBookCategory m_245232_() { return category; }

    /** matches: each ingredient takes one stack of the grid, and nothing is left over. */
    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        // Matching is greedy, unlike the real recipe, which finds a full assignment. With
        // ingredients [A or B, A] and a grid of A and B, the first takes A, the second finds only
        // B, and the result is false.
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) stacks.add(grid.m_8020_(i));
        if (stacks.size() != ingredients.size()) return false;
        for (Ingredient ingredient : ingredients) {
            ItemStack match = stacks.stream().filter(ingredient).findFirst().orElse(null);
            if (match == null) return false;
            stacks.remove(match);
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }

    /** getGroup */
    public String m_6076_() { return group; }

    @Override
    public ResourceLocation m_6423_() { return id; }

    /** getIngredients */
    public NonNullList<Ingredient> m_7527_() { return ingredients; }

    /**
     * The real recipe returns the shapeless serializer; this stub gives null.
     */
    @Override
    public RecipeSerializer<?> m_7707_() { return null; }

    @Override
    public boolean m_8004_(int width, int height) { return width * height >= ingredients.size(); }

    /** getResultItem */
    public ItemStack m_8043_(RegistryAccess access) { return result; }

    /** Reads and writes shapeless recipes: {"group", "category", "ingredients": [...], "result": {"item", "count"}}. */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.m_43917_(e));
            if (ingredients.isEmpty() || ingredients.size() > 9) throw new IllegalArgumentException("Wrong number of ingredients for shapeless recipe");
            JsonObject r = json.getAsJsonObject("result");
            ItemStack result = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(r.get("item").getAsString())),
                    r.has("count") ? r.get("count").getAsInt() : 1);
            // An unknown category name throws from valueOf, whereas the real serializer falls back
            // to MISC.
            CraftingBookCategory category = json.has("category")
                    ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT)) : CraftingBookCategory.MISC;
            return new ShapelessRecipe(id, json.has("group") ? json.get("group").getAsString() : "", category, result, ingredients);
        }

        /** fromNetwork */
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130136_(32767);
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                int k = buf.m_130242_();
                List<net.minecraft.world.level.ItemLike> items = new ArrayList<>();
                for (int j = 0; j < k; j++) items.add(ForgeRegistries.ITEMS.getValue(new ResourceLocation(buf.m_130136_(32767))));
                ingredients.add(Ingredient.m_43929_(items.toArray(net.minecraft.world.level.ItemLike[]::new)));
            }
            ItemStack result = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(buf.m_130136_(32767))), buf.m_130242_());
            return new ShapelessRecipe(id, group, category, result, ingredients);
        }

        /** toNetwork */
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130072_(recipe.group, 32767);
            buf.m_130068_(recipe.category);
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient ingredient : recipe.ingredients) {
                buf.m_130130_(ingredient.items().size());
                for (var item : ingredient.items()) buf.m_130072_(ForgeRegistries.ITEMS.getKey(item).toString(), 32767);
            }
            buf.m_130072_(ForgeRegistries.ITEMS.getKey(recipe.result.m_41720_()).toString(), 32767);
            buf.m_130130_(recipe.result.m_41613_());
        }
    }
}
