/*
 * Loads starting-kit definitions from a JSON file in the config directory and hands the matching
 * items to a new character. reload writes TEMPLATE when the file is missing, parses it into an
 * immutable Kits value, and stores that value in the volatile current field only on success, so a
 * broken edit leaves the last good kits active. parse checks each entry through items, dropping
 * unknown ids and non-positive counts and capping the rest. giveTo reads current once, builds a
 * list from the origin's goods or the default and House kits, then splits each entry into stacks
 * and drops whatever does not fit.
 */
package xyz.fennerix.auren.character;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * What a freshly-created character is given, read from {@code config/auren/starting_kits.json}.
 *
 * <pre>
 * {
 *   "default": [ { "item": "minecraft:bread", "count": 8 } ],
 *   "by_house": {
 *     "Wulfstead": [ { "item": "minecraft:iron_axe", "count": 1 } ]
 *   }
 * }
 * </pre>
 *
 * A House kit is <em>in addition to</em> the default, not instead of it. The key is matched
 * case-insensitively against {@link RosterCharacter#houseName()}; a character with no House gets the
 * default only.
 *
 * <p>Unknown item ids are skipped with a warning rather than breaking the whole kit. Entries with a
 * count below 1 are skipped, and counts are capped at 2304 (64 × 36 slots).
 */
public final class StartingKits {

    private static final String TEMPLATE = """
            {
              "default": [
                { "item": "minecraft:bread", "count": 8 },
                { "item": "minecraft:stone_axe", "count": 1 }
              ],
              "by_house": {
                "Wulfstead": [ { "item": "minecraft:leather_boots", "count": 1 } ]
              }
            }
            """;

    /**
     * From items, id is a registered item and count is 1–2304; from origin goods, count is always
     * 1.
     */
    private record KitItem(ResourceLocation id, int count) {}

    private StartingKits() {
    }

    /** What {@link #reload} last loaded. Replaced whole, not mutated. */
    private record Kits(List<KitItem> defaults, Map<String, List<KitItem>> byHouse) {
        static final Kits EMPTY = new Kits(List.of(), Map.of());
    }

    /**
     * Volatile so a reload on one thread is seen by giveTo on another; it starts as EMPTY, so
     * giveTo before the first load gives nothing from the kits.
     */
    private static volatile Kits current = Kits.EMPTY;

    /** Where the kits file lives. */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("starting_kits.json");
    }

    /** Loads the kits when the server starts. */
    public static void loadOnStart() {
        AurenMod.LOG.info("Auren: {}", reload());
    }

    /**
     * Reads {@link #file()} now, writing an example file first if it is missing. If the file cannot
     * be read or parsed, the previous kits stay in use.
     *
     * @return what happened, in words suitable for a command's chat feedback
     */
    public static String reload() {
        Path path = file();
        try {
            // On first run the template is parsed like any user file, so its ids go through the
            // same registry check.
            if (!Files.exists(path)) {
                // First run: write an example file.
                AtomicFiles.writeString(path, TEMPLATE);
                AurenMod.LOG.info("Auren: wrote an example starting kit file to {}", path);
            }
            Kits parsed = parse(Files.readString(path, StandardCharsets.UTF_8));
            // Replaced only after the whole file has parsed, so a failure part-way never leaves
            // half-loaded kits.
            current = parsed;
            return "starting kits loaded: " + parsed.defaults().size() + " default item(s), "
                    + parsed.byHouse().size() + " House kit(s)";
        } catch (IOException | JsonParseException | IllegalStateException | ClassCastException
                | NumberFormatException | UnsupportedOperationException e) {
            // A wrong JSON shape (an array where an object belongs, a string where an array belongs,
            // a non-numeric count, an object or null for an item or count) is handled like broken JSON.
            AurenMod.LOG.warn("Auren: could not read {} ({}); keeping the previous starting kits",
                    path, e.getMessage());
            return "starting kits NOT reloaded (" + e.getMessage()
                    + "); the previous kits stay in use";
        }
    }

    private static Kits parse(String json) {
        // A root that is not an object throws IllegalStateException, and a "default" or "by_house"
        // of the wrong type throws ClassCastException; reload catches both.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<KitItem> defaults = items(root.getAsJsonArray("default"), "default");
        Map<String, List<KitItem>> byHouse = new LinkedHashMap<>();
        JsonObject houses = root.has("by_house") ? root.getAsJsonObject("by_house") : new JsonObject();
        for (var e : houses.entrySet()) {
            // Keys are lowercased with Locale.ROOT for the case-insensitive lookup; two keys
            // differing only in case collapse, and the later one wins.
            byHouse.put(e.getKey().toLowerCase(Locale.ROOT),
                    items(e.getValue().getAsJsonArray(), "by_house." + e.getKey()));
        }
        return new Kits(defaults, byHouse);
    }

    private static List<KitItem> items(@org.jetbrains.annotations.Nullable JsonArray array, String where) {
        List<KitItem> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (JsonElement el : array) {
            JsonObject o = el.getAsJsonObject();
            // A missing "item" gives an empty id that fails the registry check and is logged; a
            // missing "count" means 1; a non-primitive value throws and fails the whole reload.
            String id = o.has("item") ? o.get("item").getAsString() : "";
            int count = o.has("count") ? o.get("count").getAsInt() : 1;

            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) {
                AurenMod.LOG.warn("Auren: starting kit {} names an unknown item '{}'; skipped", where, id);
                continue;
            }
            // Worked example: counts 0 or -2 are skipped, and 5000 becomes 2304.
            if (count < 1) {
                AurenMod.LOG.warn("Auren: starting kit {} gives {} x{}; skipped", where, id, count);
                continue;
            }
            // 2304 is 36 slots of 64.
            out.add(new KitItem(rl, Math.min(count, 2304)));
        }
        return out;
    }

    /**
     * Gives {@code player} the kit for {@code character}: the origin's goods if it has any, otherwise
     * the default kit; characters without an origin also get their House kit.
     */
    public static void giveTo(ServerPlayer player, RosterCharacter character) {
        // Read once, so a reload during this call cannot mix old and new kits.
        Kits kits = current;
        List<KitItem> items = new ArrayList<>();
        // Origin goods replace the default kit entirely rather than adding to it.
        if (character.origin != null && character.origin.goods != null) {
            ApiModels.BirthGoods goods = character.origin.goods;
            for (List<String> group : Arrays.asList(goods.tools, goods.clothes, goods.food)) {
                if (group == null) continue;
                // Ids that fail to parse are dropped here without a warning; ids that parse but
                // are unregistered are warned about in the loop below.
                for (String id : group.stream().limit(64).toList()) { // at most 64 ids per group
                    ResourceLocation rl = ResourceLocation.m_135820_(id);
                    if (rl != null) items.add(new KitItem(rl, 1));
                }
            }
        } else {
            items.addAll(kits.defaults());
        }
        // House kits apply only to characters without an origin.
        if (character.origin == null && character.house != null) {
            // A missing House key gives an empty list, so a House without a kit adds nothing.
            items.addAll(kits.byHouse().getOrDefault(character.houseName().toLowerCase(Locale.ROOT), List.of()));
        }

        for (KitItem kit : items) {
            Item item = ForgeRegistries.ITEMS.getValue(kit.id());
            ItemStack probe = item == null ? ItemStack.f_41583_ : new ItemStack(item);
            // Checked again because the item registry may differ from when the kit was loaded, and
            // origin goods were never checked.
            if (!ForgeRegistries.ITEMS.containsKey(kit.id()) || probe.m_41619_()) {
                AurenMod.LOG.warn("Auren: starting kit item {} is no longer registered; skipped", kit.id());
                continue;
            }
            // Split into stacks no larger than the item's max stack size.
            int left = kit.count();
            // Worked split: a count of 10 with a max stack of 4 gives stacks of 4, 4 and 2; max is
            // at least 1, so the loop always advances.
            int max = Math.max(1, probe.m_41741_());
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, max));
                left -= Math.max(1, stack.m_41613_());
                // A stack the inventory does not take is dropped at the player's feet instead of
                // being lost.
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false); // drop it at their feet rather than lose it
                }
            }
        }
        player.f_36095_.m_38946_();
    }
}
