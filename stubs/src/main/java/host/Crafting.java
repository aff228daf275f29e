/* The host's crafting table: the vanilla shaped recipes the mods' jobs craft (there is no vanilla data pack), matched against a crafting grid where they stand, as drawn or mirrored. */
package host;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class Crafting {
    private static final List<JsonObject> VANILLA = List.of(JsonParser.parseString("""
            {"type": "minecraft:crafting_shaped", "pattern": ["XXX", " # ", " # "],
             "key": {"#": {"item": "minecraft:stick"}, "X": {"item": "minecraft:iron_ingot"}},
             "result": {"item": "minecraft:iron_pickaxe"}}""").getAsJsonObject());

    private Crafting() {}

    /** What the grid crafts, or an empty stack. */
    public static ItemStack result(CraftingContainer grid) {
        for (JsonObject recipe : VANILLA) {
            JsonArray pattern = recipe.getAsJsonArray("pattern");
            int h = pattern.size();
            int w = pattern.get(0).getAsString().length();
            for (int x = 0; x + w <= grid.m_39347_(); x++) {
                for (int y = 0; y + h <= grid.m_39346_(); y++) {
                    if (matches(recipe, grid, x, y, false) || matches(recipe, grid, x, y, true)) {
                        JsonObject result = recipe.getAsJsonObject("result");
                        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(result.get("item").getAsString())),
                                result.has("count") ? result.get("count").getAsInt() : 1);
                    }
                }
            }
        }
        return ItemStack.f_41583_;
    }

    private static boolean matches(JsonObject recipe, CraftingContainer grid, int x, int y, boolean mirrored) {
        JsonArray pattern = recipe.getAsJsonArray("pattern");
        JsonObject key = recipe.getAsJsonObject("key");
        int w = pattern.get(0).getAsString().length();
        for (int gx = 0; gx < grid.m_39347_(); gx++) {
            for (int gy = 0; gy < grid.m_39346_(); gy++) {
                ItemStack stack = grid.m_8020_(gx + gy * grid.m_39347_());
                int px = mirrored ? w - 1 - (gx - x) : gx - x;
                int py = gy - y;
                char c = px >= 0 && px < w && py >= 0 && py < pattern.size() ? pattern.get(py).getAsString().charAt(px) : ' ';
                // A key symbol matches only by exact item id. Vanilla keys may also name a tag or
                // a list of choices, which this check does not read.
                if (c == ' ' ? !stack.m_41619_() : stack.m_41619_() || !key.getAsJsonObject(String.valueOf(c)).get("item").getAsString()
                        .equals(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))))
                    return false;
            }
        }
        return true;
    }
}
