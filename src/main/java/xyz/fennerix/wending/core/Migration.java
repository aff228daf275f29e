/*
 * Upgrades a character record held in a CompoundTag to schema 2, changing it in place. It renames
 * old skill ids through RENAMED and folds several older signals into a silence_seen flag. It moves
 * renamed powerReady and equippedPower entries, copies legacy power skills into formulas with a
 * respec offer, and then writes SCHEMA. A second call therefore returns false straight away.
 */
package xyz.fennerix.wending.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Versioned migration for player character records. */
public final class Migration {
    public static final int SCHEMA = 2;

    /**
     * Maps old ids to new ones for the skills list, equippedPower and the powerReady keys; ids
     * that are not listed pass through unchanged.
     */
    public static final Map<String, String> RENAMED = Map.of(
            "truth_seen", "silence_seen",
            "gate_step", "door_step");

    /** Migrates in place. Returns true when the record changed. */
    public static boolean character(CompoundTag t, Set<String> legacyPowers) {
        if (t.m_128451_("schema") >= SCHEMA) {
            return false;
        }
        Set<String> skills = strings(t, "skills");
        // Any one of four older signals is enough: the old flag, the old skill id, a positive
        // tollTurns value or a non-empty marks list.
        boolean truthSeer = t.m_128471_("seenTruth") || skills.contains("truth_seen")
                || t.m_128454_("tollTurns") > 0L || !strings(t, "marks").isEmpty();
        // Rename skills (and their powerReady/equippedPower references).
        Set<String> renamed = new LinkedHashSet<>();
        // The LinkedHashSet keeps first-seen order and merges duplicates, so a record holding both
        // truth_seen and silence_seen ends with a single silence_seen.
        for (String s : skills) {
            renamed.add(RENAMED.getOrDefault(s, s));
        }
        t.m_128473_("seenTruth");
        if (truthSeer) {
            t.m_128379_("silenceSeen", true);
            // An awakened value that is already set is left alone.
            if (t.m_128461_("awakened").isEmpty()) {
                t.m_128359_("awakened", "tolled");
            }
            renamed.add("silence_seen");
        }
        put(t, "skills", renamed);
        String equip = t.m_128461_("equippedPower");
        if (RENAMED.containsKey(equip)) {
            t.m_128359_("equippedPower", RENAMED.get(equip));
        }
        CompoundTag ready = t.m_128469_("powerReady");
        for (var e : RENAMED.entrySet()) {
            if (ready.m_128441_(e.getKey())) {
                ready.m_128356_(e.getValue(), ready.m_128454_(e.getKey()));
                ready.m_128473_(e.getKey());
            }
        }
        if (!ready.m_128456_()) {
            t.m_128365_("powerReady", ready);
        }
        // Legacy powers become formulas + a respec offer.
        Set<String> formulas = strings(t, "formulas");
        boolean converted = false;
        // Checks the renamed ids, so legacyPowers must use new names; gate_step converts only if
        // the set holds door_step.
        for (String s : renamed) {
            if (legacyPowers.contains(s)) {
                formulas.add(s);
                converted = true;
            }
        }
        put(t, "formulas", formulas);
        if (converted) {
            t.m_128379_("respecOffer", true);
        }
        t.m_128405_("schema", SCHEMA);
        return true;
    }

    public static Set<String> strings(CompoundTag t, String key) {
        Set<String> s = new LinkedHashSet<>();
        t.m_128437_(key, 8).forEach(v -> s.add(v.m_7916_()));
        return s;
    }

    private static void put(CompoundTag t, String key, Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.m_129297_(v)));
        t.m_128365_(key, list);
    }

    private Migration() {
    }
}
