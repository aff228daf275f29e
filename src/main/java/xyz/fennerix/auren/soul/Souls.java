/*
 * Stores one Soul per character id and writes the whole map as a single tag under "souls" when the
 * game saves, rebuilding it from that tag on load. get returns the shared instance from the
 * server's data storage, creating an empty one the first time it is asked for. of hands out a live
 * Soul, marking the data dirty only when it has to create one.
 */
package xyz.fennerix.auren.soul;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The per-character soul record, kept in the overworld's saved data and keyed by character id.
 */
public final class Souls extends SavedData {

    public static final String NAME = "auren_soul";

    /** One character's soul. Fields are public — mutate directly, then mark {@link Souls} dirty. */
    public static final class Soul {
        public String lineage = "";
        public int stage;
        /**
         * Insertion-ordered and free of duplicates, so omens and words keep their order across
         * save and load.
         */
        public final Set<String> omens = new LinkedHashSet<>();
        public String patron = "";
        public int patronStep;
        public int patronStanding;
        public final Set<String> words = new LinkedHashSet<>();
        /** Free-form extra data. */
        public CompoundTag more = new CompoundTag();

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("lineage", lineage);
            t.m_128405_("stage", stage);
            ListTag o = new ListTag();
            omens.forEach(s -> o.add(StringTag.m_129297_(s)));
            t.m_128365_("omens", o);
            t.m_128359_("patron", patron);
            t.m_128405_("patronStep", patronStep);
            t.m_128405_("patronStanding", patronStanding);
            ListTag w = new ListTag();
            words.forEach(s -> w.add(StringTag.m_129297_(s)));
            t.m_128365_("words", w);
            t.m_128365_("more", more);
            return t;
        }

        static Soul load(CompoundTag t) {
            Soul s = new Soul();
            s.lineage = t.m_128461_("lineage");
            // Load clamps stage to 0–6, patronStep to 0–5 and patronStanding to -100–100. Save
            // writes whatever is in memory, so a stage of 9 that gets saved comes back as 6.
            s.stage = Math.max(0, Math.min(6, t.m_128451_("stage")));
            // The 8 asks for a list of string tags, and each entry's text goes back into the set.
            t.m_128437_("omens", 8).forEach(n -> s.omens.add(n.m_7916_()));
            s.patron = t.m_128461_("patron");
            s.patronStep = Math.max(0, Math.min(5, t.m_128451_("patronStep")));
            s.patronStanding = Math.max(-100, Math.min(100, t.m_128451_("patronStanding")));
            t.m_128437_("words", 8).forEach(n -> s.words.add(n.m_7916_()));
            s.more = t.m_128469_("more");
            return s;
        }
    }

    private final Map<String, Soul> souls = new HashMap<>();

    public static Souls get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Souls::load, Souls::new, NAME);
    }

    public Soul of(String characterId) {
        return souls.computeIfAbsent(characterId, k -> {
            // Marks dirty only when a new record is created, so the empty soul gets persisted even
            // if nothing else changes it.
            m_77762_();
            return new Soul();
        });
    }

    /**
     * Unlike of, this never creates a record, so it can check for a character without adding one.
     */
    public boolean has(String characterId) {
        return souls.containsKey(characterId);
    }

    static Souls load(CompoundTag tag) {
        Souls data = new Souls();
        CompoundTag all = tag.m_128469_("souls");
        // Each key under "souls" is a character id, mirroring what the save method writes.
        for (String id : all.m_128431_()) {
            data.souls.put(id, Soul.load(all.m_128469_(id)));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        // Every soul is written on each save, whether or not it changed.
        souls.forEach((id, soul) -> all.m_128365_(id, soul.save()));
        tag.m_128365_("souls", all);
        return tag;
    }
}
