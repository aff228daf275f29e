/*
 * Saved world data holding the keys of self-governing colonies, stored under the name
 * auren_governance. get returns it, loading it with load or creating an empty one. load reads the
 * selfGoverning string list back into the set, and m_7176_ writes the set out under the same key.
 * The LinkedHashSet keeps enrolment order and drops duplicate keys.
 */
package xyz.fennerix.villagers.steward;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GovernanceData extends SavedData {
    /**
     * Package-private so Governance can add keys directly; it calls m_77762_ only when an add
     * actually changed the set.
     */
    final Set<String> selfGoverning = new LinkedHashSet<>();

    public static GovernanceData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GovernanceData::load, GovernanceData::new, "auren_governance");
    }

    static GovernanceData load(CompoundTag tag) {
        GovernanceData data = new GovernanceData();
        // 8 is the string tag type
        for (Tag value : tag.m_128437_("selfGoverning", 8)) {
            data.selfGoverning.add(value.m_7916_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag values = new ListTag();
        for (String key : selfGoverning) { values.add(StringTag.m_129297_(key)); }
        tag.m_128365_("selfGoverning", values);
        return tag;
    }
}
