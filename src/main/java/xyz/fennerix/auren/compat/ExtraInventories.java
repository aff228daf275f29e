/*
 * Keeps a process-wide registry of per-mod inventory modules and routes a player's snapshot
 * through them. Each module owns one named section inside the snapshot's Extra compound. After
 * registration, capture writes sections, clear empties live slots and apply restores them, each
 * walking the modules in registration order. Sections with no registered module are carried
 * through capture untouched. The reporting methods skip them (unknownItems, itemCount) or flag
 * them when they still hold stacks (unappliableSections).
 */
package xyz.fennerix.auren.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Extension point for other mods' inventories.
 *
 * <p>Each such mod registers a {@link Module} keyed to its own id; the module's section lives
 * under {@code "Extra"} in the snapshot.
 */
public final class ExtraInventories {

    /** The tag within a snapshot that holds every registered module's section. */
    public static final String KEY = "Extra";

    private ExtraInventories() {}

    /** One mod's player-specific inventory. */
    public interface Module {
        /** The module's stable id. Its section lives under this key. */
        String key();

        /** Capture every equipped stack into a tag section, or null to skip. */
        @Nullable
        CompoundTag capture(ServerPlayer player);

        /** Remove every equipped stack. */
        void clear(ServerPlayer player);

        /** Equip from a section previously produced by {@link #capture}. */
        void apply(ServerPlayer player, CompoundTag section);

        /** Item ids in the section that can't be resolved. */
        List<String> unknownItems(CompoundTag section);

        /** Count of item stacks in the section. */
        int itemCount(CompoundTag section);
    }

    /**
     * Shared by every call below and never pruned; a module registered twice runs twice, and its
     * later capture overwrites the earlier one under the same key.
     */
    private static final List<Module> MODULES = new ArrayList<>();

    public static void register(Module module) {
        MODULES.add(module);
    }

    /** The ids of every registered module. */
    public static List<String> loadedKeys() {
        // Built afresh on each call, in registration order, so it reflects every registration made
        // so far.
        return MODULES.stream().map(Module::key).toList();
    }

    /**
     * Write the registered modules' current sections into {@code into.Extra}, merged onto the
     * sections in {@code previous} so that sections of modules not registered here are kept.
     * If the result is empty, nothing is written.
     */
    public static void capture(ServerPlayer player, CompoundTag into, @Nullable CompoundTag previous) {
        // Previous sections are laid down first, then each registered module's fresh section
        // replaces its own key; for example previous {curios: A, other: B} with curios returning C
        // gives {curios: C, other: B}, and if curios returns null the result keeps A.
        CompoundTag extra = new CompoundTag();
        if (previous != null) {
            CompoundTag old = previous.m_128469_(KEY);
            for (String key : old.m_128431_()) extra.m_128365_(key, old.m_128423_(key).m_6426_());
        }
        for (Module module : MODULES) {
            CompoundTag section = module.capture(player);
            if (section != null) extra.m_128365_(module.key(), section);
        }
        // An empty result adds no Extra key at all, so a snapshot with no modules and no previous
        // sections stays without one.
        if (!extra.m_128456_()) into.m_128365_(KEY, extra);
    }

    /**
     * Sections that carry item stacks but have no registered module — those stacks can't be
     * applied.
     */
    public static List<String> unappliableSections(CompoundTag tag) {
        List<String> missing = new ArrayList<>();
        CompoundTag extra = tag.m_128469_(KEY);
        List<String> loaded = loadedKeys();
        for (String key : extra.m_128431_()) {
            // Only sections holding at least one stack are reported, so an unregistered section
            // with nothing in it is passed over.
            if (!loaded.contains(key) && countStacks(extra.m_128423_(key)) > 0) missing.add(key);
        }
        return missing;
    }

    /** Recursive item-stack count by structure: any compound with a string {@code id} and a {@code Count} is a stack. */
    private static int countStacks(Tag tag) {
        // Every compound is checked itself and then descended into, so nested containers add up: a
        // compound with id and Count whose child list holds two more such compounds counts 3.
        if (tag instanceof CompoundTag c) {
            int n = (c.m_128425_("id", 8) && c.m_128441_("Count")) ? 1 : 0; // 8 = string tag
            for (String k : c.m_128431_()) n += countStacks(c.m_128423_(k));
            return n;
        }
        if (tag instanceof ListTag list) {
            int n = 0;
            for (Tag t : list) n += countStacks(t);
            return n;
        }
        return 0;
    }

    /** Empty every registered module's slots. */
    public static void clear(ServerPlayer player) {
        // Works only on live slots of registered modules and touches no snapshot; sections for
        // unregistered modules have nothing to clear.
        for (Module module : MODULES) module.clear(player);
    }

    /** Apply each registered module's section from {@code tag}; unknown sections are ignored. */
    public static void apply(ServerPlayer player, CompoundTag tag) {
        CompoundTag extra = tag.m_128469_(KEY);
        for (Module module : MODULES) {
            // A module whose key is absent is neither applied nor emptied, so callers wanting
            // those slots empty must call clear first.
            if (extra.m_128441_(module.key())) module.apply(player, extra.m_128469_(module.key()));
        }
    }

    /** Unknown item ids reported by each registered module. */
    public static List<String> unknownItems(CompoundTag tag) {
        List<String> unknown = new ArrayList<>();
        CompoundTag extra = tag.m_128469_(KEY);
        for (Module module : MODULES) {
            // Results are appended module by module in registration order; the same id reported by
            // two modules appears twice.
            if (extra.m_128441_(module.key())) unknown.addAll(module.unknownItems(extra.m_128469_(module.key())));
        }
        return unknown;
    }

    /** Item-stack count across registered modules. */
    public static int itemCount(CompoundTag tag) {
        CompoundTag extra = tag.m_128469_(KEY);
        int n = 0;
        for (Module module : MODULES) {
            if (extra.m_128441_(module.key())) n += module.itemCount(extra.m_128469_(module.key()));
        }
        return n;
    }
}
