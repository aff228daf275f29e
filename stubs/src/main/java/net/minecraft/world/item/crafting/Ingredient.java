/* Stand-in for Minecraft's Ingredient (1.20.1, SRG names): the items one recipe slot accepts. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of());
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }

    /** The accepted items. */
    public List<Item> items() { return items; }

    /** isEmpty */
    public boolean m_43947_() { return items.isEmpty(); }

    /** fromJson: {"item": id} or a list of them. */
    public static Ingredient m_43917_(JsonElement json) {
        List<Item> out = new ArrayList<>();
        // Only "item" entries are read, while the real class also accepts "tag".
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(o.get("item").getAsString());
            if (!ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown item '" + id + "'");
            out.add(ForgeRegistries.ITEMS.getValue(id));
        }
        return new Ingredient(List.copyOf(out));
    }

    /** of */
    public static Ingredient m_43929_(ItemLike... items) {
        List<Item> out = new ArrayList<>();
        for (ItemLike i : items) out.add(i.m_5456_());
        return new Ingredient(List.copyOf(out));
    }

    /**
     * An empty ingredient matches nothing here, while the real one matches an empty stack.
     */
    @Override
    public boolean test(ItemStack stack) { return !stack.m_41619_() && items.contains(stack.m_41720_()); }
}
