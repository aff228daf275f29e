/* The host's block loot: a block broken by a player drops what its loot table (data/<ns>/loot_tables/blocks/<path>.json on the class path, else the few vanilla tables below, there being no vanilla data pack) rolls; a mod's block with no table drops nothing. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockLoot {
    /** Vanilla tables of the vanilla blocks the mods' jobs break for their drops. */
    private static final Map<String, String> VANILLA = Map.of(
            "minecraft:diamond_ore", """
                {"pools": [{"rolls": 1, "entries": [{"type": "minecraft:alternatives", "children": [
                  {"type": "minecraft:item", "name": "minecraft:diamond_ore", "conditions": [{"condition": "minecraft:match_tool",
                    "predicate": {"enchantments": [{"enchantment": "minecraft:silk_touch", "levels": {"min": 1}}]}}]},
                  {"type": "minecraft:item", "name": "minecraft:diamond", "functions": [{"function": "minecraft:apply_bonus",
                    "enchantment": "minecraft:fortune", "formula": "minecraft:ore_drops"}, {"function": "minecraft:explosion_decay"}]}]}]}]}""",
            "minecraft:oak_leaves", """
                {"pools": [
                  {"rolls": 1, "entries": [{"type": "minecraft:alternatives", "children": [
                    {"type": "minecraft:item", "name": "minecraft:oak_leaves", "conditions": [{"condition": "minecraft:any_of", "terms": [
                      {"condition": "minecraft:match_tool", "predicate": {"items": ["minecraft:shears"]}},
                      {"condition": "minecraft:match_tool", "predicate": {"enchantments": [{"enchantment": "minecraft:silk_touch", "levels": {"min": 1}}]}}]}]},
                    {"type": "minecraft:item", "name": "minecraft:oak_sapling", "conditions": [{"condition": "minecraft:survives_explosion"},
                      {"condition": "minecraft:table_bonus", "enchantment": "minecraft:fortune", "chances": [0.05, 0.0625, 0.083333336, 0.1]}]}]}]},
                  {"rolls": 1, "conditions": [{"condition": "minecraft:inverted", "term": {"condition": "minecraft:any_of", "terms": [
                      {"condition": "minecraft:match_tool", "predicate": {"items": ["minecraft:shears"]}},
                      {"condition": "minecraft:match_tool", "predicate": {"enchantments": [{"enchantment": "minecraft:silk_touch", "levels": {"min": 1}}]}}]}}],
                    "entries": [{"type": "minecraft:item", "name": "minecraft:stick", "conditions": [{"condition": "minecraft:table_bonus",
                      "enchantment": "minecraft:fortune", "chances": [0.02, 0.022222223, 0.025, 0.033333335, 0.1]}],
                      "functions": [{"function": "minecraft:set_count", "count": {"type": "minecraft:uniform", "min": 1, "max": 2}},
                        {"function": "minecraft:explosion_decay"}]}]},
                  {"rolls": 1, "conditions": [{"condition": "minecraft:inverted", "term": {"condition": "minecraft:any_of", "terms": [
                      {"condition": "minecraft:match_tool", "predicate": {"items": ["minecraft:shears"]}},
                      {"condition": "minecraft:match_tool", "predicate": {"enchantments": [{"enchantment": "minecraft:silk_touch", "levels": {"min": 1}}]}}]}}],
                    "entries": [{"type": "minecraft:item", "name": "minecraft:apple", "conditions": [{"condition": "minecraft:survives_explosion"},
                      {"condition": "minecraft:table_bonus", "enchantment": "minecraft:fortune", "chances": [0.005, 0.0055555557, 0.00625, 0.008333334, 0.025]}]}]}]}""",
            "minecraft:wheat", """
                {"pools": [
                  {"rolls": 1, "entries": [{"type": "minecraft:alternatives", "children": [
                    {"type": "minecraft:item", "name": "minecraft:wheat", "conditions": [{"condition": "minecraft:block_state_property",
                      "block": "minecraft:wheat", "properties": {"age": "7"}}]},
                    {"type": "minecraft:item", "name": "minecraft:wheat_seeds"}]}]},
                  {"rolls": 1, "conditions": [{"condition": "minecraft:block_state_property", "block": "minecraft:wheat", "properties": {"age": "7"}}],
                    "entries": [{"type": "minecraft:item", "name": "minecraft:wheat_seeds", "functions": [{"function": "minecraft:apply_bonus",
                      "enchantment": "minecraft:fortune", "formula": "minecraft:binomial_with_bonus_count", "parameters": {"extra": 3, "probability": 0.5714286}}]}]}],
                 "functions": [{"function": "minecraft:explosion_decay"}]}""");
    private static final Map<ResourceLocation, Optional<JsonObject>> TABLES = new ConcurrentHashMap<>();

    private BlockLoot() {}

    /** The drops of the block broken with the tool: none for a mod's block with no loot table, null for a vanilla one. */
    public static List<ItemStack> roll(BlockState state, RandomSource random, ItemStack tool) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Each table is read once per block id and kept, with a missing one kept as empty. A
        // malformed file throws here, whereas vanilla logs it when loading data packs and goes
        // without that table.
        JsonObject table = id == null ? null : TABLES.computeIfAbsent(id, BlockLoot::load).orElse(null);
        if (table == null) return id == null || id.m_135827_().equals("minecraft") ? null : List.of();
        Roll roll = new Roll(state, random, tool);
        List<ItemStack> out = new ArrayList<>();
        // Functions set on the table itself or on a pool are not applied, unlike vanilla. Wheat's
        // table-level explosion_decay would change nothing anyway without an explosion.
        if (table.has("pools")) for (JsonElement pool : table.getAsJsonArray("pools")) roll.pool(pool.getAsJsonObject(), out);
        return out;
    }

    private static Optional<JsonObject> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/loot_tables/blocks/" + id.m_135815_() + ".json";
        try (InputStream in = BlockLoot.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) return Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String vanilla = VANILLA.get(id.toString());
        return vanilla == null ? Optional.empty() : Optional.of(JsonParser.parseString(vanilla).getAsJsonObject());
    }

    /** One roll of a table: its block state, randomness and tool. */
    private record Roll(BlockState state, RandomSource random, ItemStack tool) {
        int enchantment(String id) { return EnchantmentHelper.m_44843_(new Enchantment(new ResourceLocation(id)), tool); }

        boolean entry(JsonObject entry, List<ItemStack> out) {
            if (!passes(entry)) return false;
            switch (entry.get("type").getAsString()) {
                case "minecraft:alternatives" -> {
                    for (JsonElement child : entry.getAsJsonArray("children")) if (entry(child.getAsJsonObject(), out)) return true;
                    return false;
                }
                case "minecraft:item" -> {
                    var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString()));
                    if (item == null) return true; // an item the host does not have (the oak leaves' own) drops nothing
                    ItemStack stack = new ItemStack(item);
                    if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) function(f.getAsJsonObject(), stack);
                    if (!stack.m_41619_()) out.add(stack);
                    return true;
                }
                // Other entry types, such as group, sequence, tag or loot_table, drop nothing and
                // count as failed, whereas vanilla expands them or drops from them.
                default -> { return false; }
            }
        }

        void function(JsonObject f, ItemStack stack) {
            switch (f.get("function").getAsString()) {
                case "minecraft:set_count" -> stack.m_41764_(number(f.get("count")));
                case "minecraft:apply_bonus" -> {
                    int level = enchantment(f.get("enchantment").getAsString());
                    if (f.get("formula").getAsString().equals("minecraft:ore_drops")) {
                        if (level > 0) stack.m_41764_(stack.m_41613_() * (Math.max(0, random.m_188503_(level + 2) - 1) + 1));
                    } else {
                        JsonObject p = f.getAsJsonObject("parameters");
                        int count = stack.m_41613_();
                        for (int i = 0; i < level + p.get("extra").getAsInt(); i++) if (random.m_188501_() < p.get("probability").getAsFloat()) count++;
                        stack.m_41764_(count);
                    }
                }
                // Every other function, not only explosion_decay, leaves the stack as it is;
                // vanilla applies each one.
                default -> { } // explosion_decay: no explosion breaks a block here
            }
        }

        boolean holds(JsonObject c) {
            return switch (c.get("condition").getAsString()) {
                case "minecraft:any_of" -> {
                    for (JsonElement t : c.getAsJsonArray("terms")) if (holds(t.getAsJsonObject())) yield true;
                    yield false;
                }
                case "minecraft:block_state_property" -> {
                    boolean same = c.get("block").getAsString().equals(String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
                    if (c.has("properties")) for (var e : c.getAsJsonObject("properties").entrySet())
                        same &= state.m_61148_().entrySet().stream().anyMatch(p -> p.getKey().m_61708_().equals(e.getKey())
                                && String.valueOf(p.getValue()).equals(e.getValue().getAsString()));
                    yield same;
                }
                case "minecraft:inverted" -> !holds(c.getAsJsonObject("term"));
                case "minecraft:match_tool" -> {
                    JsonObject p = c.getAsJsonObject("predicate");
                    boolean ok = true;
                    if (p.has("items")) ok = p.get("items").toString().contains("\"" + ForgeRegistries.ITEMS.getKey(tool.m_41720_()) + "\"");
                    // The level range in the predicate is not read, so any level of at least 1
                    // matches, while vanilla checks the given min and max.
                    if (p.has("enchantments")) for (JsonElement e : p.getAsJsonArray("enchantments"))
                        ok &= enchantment(e.getAsJsonObject().get("enchantment").getAsString()) >= 1;
                    yield ok;
                }
                case "minecraft:random_chance" -> random.m_188501_() < c.get("chance").getAsFloat();
                case "minecraft:table_bonus" -> {
                    var chances = c.getAsJsonArray("chances");
                    yield random.m_188501_() < chances.get(Math.min(enchantment(c.get("enchantment").getAsString()), chances.size() - 1)).getAsFloat();
                }
                // The same default lets every other unlisted condition pass, where vanilla would
                // test each one by its own rule.
                default -> true; // survives_explosion: no explosion
            };
        }

        int number(JsonElement n) {
            if (n.isJsonPrimitive()) return n.getAsInt();
            JsonObject o = n.getAsJsonObject();
            int min = (int) o.get("min").getAsFloat();
            return min + random.m_188503_((int) o.get("max").getAsFloat() - min + 1);
        }

        boolean passes(JsonObject withConditions) {
            if (withConditions.has("conditions")) for (JsonElement c : withConditions.getAsJsonArray("conditions")) if (!holds(c.getAsJsonObject())) return false;
            return true;
        }

        void pool(JsonObject pool, List<ItemStack> out) {
            if (!passes(pool)) return;
            int rolls = number(pool.get("rolls"));
            // Entry weights and bonus_rolls are ignored, and the first entry that yields ends the
            // roll. Vanilla picks among all passing entries by weight, so with weights 1 and 3 it
            // takes the second three times in four, where this always takes the first.
            for (int i = 0; i < rolls; i++) for (JsonElement e : pool.getAsJsonArray("entries")) if (entry(e.getAsJsonObject(), out)) break;
        }
    }
}
