/*
 * Loads relic definitions from JSON data files and keeps a list of issued copies per relic in the
 * shared ShowData section "relics". m_5787_ rebuilds the definition map on each data reload. issue
 * checks the cap against the record list, tags a new stack with a random UUID and appends a
 * matching record. uuid reads that tag back so held can move the record to whoever now carries the
 * stack. passToHouse rewrites holders for a dead character by the relic's onDeath rule, and
 * describe exports definitions with their records; definitions and records are joined only by the
 * full id string.
 */
package xyz.fennerix.auren.show;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Numbered story items. Each issued copy carries a UUID on its stack and a
 * record in the per-relic registry; holding it moves the record to the new
 * holder, and a holder's death applies the relic's rule (house_library / lost / stays).
 */
public final class ShowRelics extends SimpleJsonResourceReloadListener {
    /**
     * Stack tag key for the copy's UUID; uuid() looks for exactly this key, so stacks written
     * under another key no longer match any record.
     */
    public static final String TAG = "auren_relic";

    /**
     * id is the full namespace:path key of the data file, item an item registry name, cap the most
     * copies issue will mint (1 to 10 after validation), onDeath one of house_library, lost or
     * stays.
     */
    public record Relic(String id, String item, int cap, String onDeath) {}

    /** Relics live under data/<namespace>/relics/<id>.json. */
    public ShowRelics() { super(new Gson(), "relics"); }

    /**
     * Replaced whole by m_5787_ with an immutable copy, so readers never see a half-built map; until
     * the first data load it is empty and get returns null for every id.
     */
    private static Map<String, Relic> all = Map.of();

    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        // The TreeMap sorts ids, but Map.copyOf makes no order promise, so the iteration order of
        // all() is unspecified.
        Map<String, Relic> next = new TreeMap<>();
        for (var e : files.entrySet()) {
            JsonObject j = e.getValue().getAsJsonObject();
            String id = e.getKey().toString();
            // A missing cap defaults to 1, a single unique copy; a missing onDeath defaults to
            // house_library.
            int cap = j.has("cap") ? j.get("cap").getAsInt() : 1;
            // item is required; a file without it fails here rather than in the check below.
            String item = j.get("item").getAsString();
            String onDeath = j.has("onDeath") ? j.get("onDeath").getAsString() : "house_library";
            // One bad file throws before all is reassigned, so the whole batch is rejected and the
            // earlier definitions stay in place; for example cap 0 or 11, or onDeath "burn", is
            // refused.
            if (cap < 1 || cap > 10
                    || !Set.of("house_library", "lost", "stays").contains(onDeath)
                    || !ForgeRegistries.ITEMS.containsKey(new ResourceLocation(item))) {
                throw new IllegalArgumentException("[Auren] Invalid relic " + id);
            }
            next.put(id, new Relic(id, item, cap, onDeath));
        }
        all = Map.copyOf(next);
    }

    public static Map<String, Relic> all() { return all; }

    public static Relic get(String id) { return all.get(id); }

    /** The registry: relic id → ListTag of {uuid, holder, house, earnedBy, where, when}. */
    public static CompoundTag registry(MinecraftServer server) {
        return ShowData.get(server).section("relics");
    }

    /**
     * Counts every record minted for the relic, whoever holds it now; nothing in this class
     * removes records, so this is the same number issue compares against cap.
     */
    public static int issued(MinecraftServer server, String relicId) {
        return registry(server).m_128437_(relicId, 10).size();
    }

    /**
     * Mint a fresh numbered copy for character. Returns the stack to hand over,
     * or empty for an unknown relic or at the cap. where names the occasion.
     */
    public static ItemStack issue(MinecraftServer server, String relicId, String character, String house, String where) {
        Relic def = all.get(relicId);
        // Unknown ids, including every id before the first load, mint nothing.
        if (def == null) return ItemStack.f_41583_;
        CompoundTag reg = registry(server);
        ListTag list = reg.m_128437_(relicId, 10);
        // With cap 3 and three records present, 3 >= 3 refuses a fourth; records whose holder was
        // cleared by a lost death still count.
        if (list.size() >= def.cap) return ItemStack.f_41583_; // cap reached

        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(def.item)));
        UUID uuid = UUID.randomUUID();
        // The UUID on the stack is the only link between a physical item and its record.
        stack.m_41784_().m_128362_(TAG, uuid);
        stack.m_41784_().m_128359_("auren_relic_id", relicId);

        CompoundTag rec = new CompoundTag();
        rec.m_128362_("uuid", uuid);
        rec.m_128359_("earnedBy", character);
        rec.m_128359_("holder", character);
        rec.m_128359_("house", house == null ? "" : house);
        rec.m_128359_("where", where);
        // when is wall-clock milliseconds, not game time.
        rec.m_128356_("when", System.currentTimeMillis());
        list.add(rec);
        // Writing the list back under the relic id makes the first issue of a relic also create
        // its entry in the registry.
        reg.m_128365_(relicId, list);
        ShowData.get(server).force(server);
        Show.LOG.info("[Auren] Relic {} issued to {} at {}", relicId, character, where);
        return stack;
    }

    public static UUID uuid(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(TAG) ? stack.m_41783_().m_128342_(TAG) : null;
    }

    /**
     * Reconcile a held relic: if someone other than the recorded holder has it,
     * the record follows them.
     */
    public static void held(MinecraftServer server, ItemStack stack, String holder, String house) {
        UUID uuid = uuid(stack);
        if (uuid == null || holder == null) return;
        CompoundTag reg = registry(server);
        // Every relic's list is scanned and the stack's auren_relic_id tag is not consulted, so a
        // match is found by UUID alone.
        for (String relicId : reg.m_128431_()) {
            ListTag list = reg.m_128437_(relicId, 10);
            for (Tag t : list) {
                CompoundTag rec = (CompoundTag) t;
                // Records without a uuid are skipped, and a record is rewritten only when the
                // holder differs, so repeated calls for the same holder leave the data unchanged
                // and not marked.
                if (rec.m_128403_("uuid") && rec.m_128342_("uuid").equals(uuid)
                        && !rec.m_128461_("holder").equals(holder)) {
                    rec.m_128359_("holder", holder);
                    rec.m_128359_("house", house == null ? "" : house);
                    ShowData.get(server).m_77762_();
                }
            }
        }
    }

    /**
     * Death-consequence pass for one character's relics. house_library → holder
     * becomes their house library. lost → holder cleared. stays → untouched.
     * Returns how many records the character held.
     */
    public static int passToHouse(MinecraftServer server, String character, String house) {
        // Example with house Ash: a house_library relic's holder becomes house:Ash, a lost relic's
        // becomes empty, a stays relic keeps the character's name; all three add to n.
        int n = 0;
        CompoundTag reg = registry(server);
        for (String relicId : reg.m_128431_()) {
            // def is null when a record's relic has no definition after a reload; such records
            // take the house_library branch.
            Relic def = all.get(relicId);
            ListTag list = reg.m_128437_(relicId, 10);
            for (Tag t : list) {
                CompoundTag rec = (CompoundTag) t;
                // Passed records no longer name the character, so a second pass does not count
                // them again, except stays records, which still do.
                if (!rec.m_128461_("holder").equals(character)) continue;
                if (def != null && def.onDeath.equals("lost")) {
                    rec.m_128359_("holder", "");
                } else if (def == null || def.onDeath.equals("house_library")) {
                    rec.m_128359_("holder", "house:" + house);
                }
                // stays: holder unchanged.
                n++;
            }
        }
        // Data is marked changed only when at least one record matched.
        if (n > 0) ShowData.get(server).m_77762_();
        return n;
    }

    /** Records for the relics of one namespace (all relics when story is null). */
    public static ListTag describe(MinecraftServer server, String story) {
        ListTag out = new ListTag();
        CompoundTag reg = registry(server);
        // Definitions are iterated, not registry keys, so records of relics without a definition
        // are left out; the prefix test keeps auren:crown for story auren but not aurenx:crown.
        for (Relic r : all.values()) {
            if (story != null && !r.id.startsWith(story + ":")) continue;
            CompoundTag t = new CompoundTag();
            // id is the path after the first colon, full the whole key.
            t.m_128359_("id", r.id.substring(r.id.indexOf(':') + 1));
            t.m_128359_("full", r.id);
            t.m_128405_("cap", r.cap);
            // Each entry pairs cap with records, so a caller can compare the two to see how many
            // copies remain.
            t.m_128365_("records", reg.m_128437_(r.id, 10).m_6426_());
            out.add(t);
        }
        return out;
    }
}
