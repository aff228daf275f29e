/*
 * Decides whether a player may use the workings of any mod namespace that has a path in
 * Data.paths, and whether a caster may use a given glyph. loadGates fills three tables from
 * gates.json, and allowed and glyphAllowed read those tables together with the soul from Souls.
 * The interaction handlers cancel right-clicks on locked items, blocks and entities and then call
 * refuse. register hooks the Ars Nouveau and Iron's locks only for the mods that are loaded, and
 * adds three rules to AurenApi.
 */
package xyz.fennerix.galdor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls.Soul;

/**
 * The locks on magic and path mods: who may use a mod's workings, and which glyphs
 * a caster may use.
 */
public final class Locks {

    private Locks() {}

    /**
     * Maps a glyph tier to the stage it needs; tiers not listed here need stage 2.
     */
    private static final Map<Integer, Integer> tierStage = new HashMap<>();
    /**
     * Maps a school to the word a caster must know once words are switched on.
     */
    private static final Map<String, String> schoolWords = new HashMap<>();
    private static final Set<String> free = new HashSet<>();

    public static void register() {
        if (ModList.get().isLoaded("ars_nouveau")) ArsLock.register();
        if (ModList.get().isLoaded("irons_spellbooks")) IronsLock.register();

        // The three public rules.
        AurenApi.STRENGTH.add((level, line, x, z, s) -> line == null && on() ? 0.0 : s);
        // Of the three rules, STRENGTH reads as (line == null && on()) ? 0.0 : s. While the locks
        // are live, a call with no line gets 0; otherwise the incoming value passes through
        // unchanged. STAIN is the lineage's own factor, or 1.0 without a lineage or sound data;
        // unlike FOCUS it does not check the lineages switch.
        AurenApi.STAIN.add(p -> {
            Data.Lineage line = Data.sound() ? Souls.line(p) : null;
            return line == null ? 1.0 : line.stain;
        });
        AurenApi.FOCUS.add(p -> {
            Data.Lineage l = GaldorConfig.LINEAGES.get() && Data.sound() ? Souls.line(p) : null;
            return l != null && l.flags.contains("storm_spared") ? 0.0 : 1.0;
        });
    }

    /** Locks bite only when switched on and the data is sound. */
    static boolean on() {
        return GaldorConfig.LOCKS.get() && Data.sound();
    }

    public static void loadGates() {
        // Clearing first means a failed read leaves only the entries parsed before the failure.
        // With nothing parsed, every tier needs stage 2, no school asks for a word and no glyph is
        // free.
        tierStage.clear();
        schoolWords.clear();
        free.clear();
        try {
            JsonObject j = Data.read("gates.json");
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("tier_stage").entrySet()) {
                // A key that is not an integer throws here and ends the load. A missing
                // tier_stage, school_words or free member also ends it.
                tierStage.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
            }
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("school_words").entrySet()) {
                schoolWords.put(e.getKey(), e.getValue().getAsString());
            }
            j.getAsJsonArray("free").forEach(e -> free.add(e.getAsString()));
        } catch (Exception e) {
            AurenGaldor.LOG.error("Auren Galdor: gates.json could not be read; every glyph asks only that its caster be awake: {}", e.toString());
        }
    }

    /**
     * Stand a namespace up against the axes the soul carries. Namespaces without a
     * path and creative players always pass; a player without a soul never does.
     */
    public static boolean allowed(ServerPlayer p, String namespace) {
        Data.Path path = Data.paths.get(namespace);
        // The creative check comes before the soul is fetched, so a creative player needs no soul.
        if (path == null || p.m_7500_()) return true;

        Soul soul = Souls.of(p);
        if (soul == null) {
            return false;
        }

        // a rite done opens the namespace.
        for (String r : path.rites) {
            // Any single completed rite from the path's list opens the namespace, whatever the
            // stage or lineage.
            if (soul.more.m_128471_("rite:" + r)) {
                return true;
            }
        }

        // a patron covenant brings the whole patron library along
        if (!soul.patron.isEmpty() && soul.patronStep >= Patrons.AWAKENING && path.patrons.contains(soul.patron)) {
            // The covenant counts once patronStep reaches 5 and the patron is listed on the path;
            // stage and lineage are not checked.
            return true;
        }
        // The last check needs a listed lineage and a stage at least equal to the path's. A listed
        // lineage at stage 2 on a stage 3 path is refused.
        return !soul.lineage.isEmpty() && soul.stage >= path.stage && path.lineages.contains(soul.lineage);
    }

    /** A glyph stands up against its tier and its schools. Free glyphs pass always. */
    static boolean glyphAllowed(ServerPlayer p, String glyphId, int tier, Iterable<String> schools) {
        if (free.contains(glyphId) || p.m_7500_()) return true;
        Soul soul = Souls.of(p);
        if (soul == null) return false;
        // A covenant at patronStep 5 or more lifts the effective stage to at least 2. A stage 0
        // soul with a covenant counts as 2, so it passes a tier mapped to 2 but not a tier mapped
        // to 3.
        int stage = Math.max(soul.stage, soul.patronStep >= Patrons.AWAKENING ? 2 : 0);
        if (stage < tierStage.getOrDefault(tier, 2)) return false;
        if (!GaldorConfig.WORDS.get()) return true; // pre-words: stage alone decides
        for (String school : schools) {
            // A school with no mapped word makes no demand, so only mapped schools can refuse a
            // glyph.
            String word = schoolWords.get(school);
            if (word != null && !soul.words.contains(word)) return false;
        }
        return true;
    }

    /** Tells the refused player so on the action bar. */
    static void refuse(ServerPlayer p) {
        p.m_5661_(Component.m_237115_("auren_galdor.lock.silent").m_130940_(ChatFormatting.GRAY), true);
    }

    /** An item counts as working unless it is empty or edible; a block item only if
     *  its block carries a block entity. */
    private static boolean working(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41614_()) return false;
        // A block item whose block has no block entity is not a working, so a locked mod's plain
        // building blocks stay usable.
        if (stack.m_41720_() instanceof BlockItem bi) {
            return bi.m_40614_() instanceof EntityBlock;
        }
        return true;
    }

    @Nullable
    private static String namespace(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Null for an item with no registry key; the handlers then return without locking
        // anything.
        return id == null ? null : id.m_135827_();
    }

    /** Using a locked mod's working item. */
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()) return;
        ItemStack stack = e.getItemStack();
        String ns = namespace(stack);
        // Only items whose namespace has a path and that count as working are checked at all.
        if (ns == null || !Data.paths.containsKey(ns) || !working(stack)) return;
        if (!allowed(p, ns)) {
            e.setCanceled(true);
            refuse(p);
        }
    }

    /** Using a locked mod's block entity, or a locked working item on any block. */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()) return;
        BlockState st = e.getLevel().m_8055_(e.getPos());
        ResourceLocation bid = ForgeRegistries.BLOCKS.getKey(st.m_60734_());
        // Only blocks with a block entity count here, matching how working treats block items.
        String blockNs = bid == null || !(st.m_60734_() instanceof EntityBlock)
            ? null : bid.m_135827_();
        ItemStack held = e.getItemStack();
        String heldNs = working(held) ? namespace(held) : null;

        boolean blockLocked = blockNs != null && Data.paths.containsKey(blockNs)
            && !allowed(p, blockNs);
        boolean itemLocked = heldNs != null && Data.paths.containsKey(heldNs)
            && !allowed(p, heldNs);
        // Either lock alone cancels the click. A permitted machine clicked with a locked working
        // item is refused, and so is a locked machine clicked with an empty hand.
        if (!blockLocked && !itemLocked) return;

        e.setCanceled(true);
        refuse(p);
    }

    /** Using a locked mod's working item on an entity. */
    public static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()) return;
        ItemStack stack = e.getItemStack();
        String ns = namespace(stack);
        // The same gate as onUseItem: the entity itself is never weighed, only the held item.
        if (ns == null || !Data.paths.containsKey(ns) || !working(stack)) return;
        if (!allowed(p, ns)) {
            e.setCanceled(true);
            refuse(p);
        }
    }
}
