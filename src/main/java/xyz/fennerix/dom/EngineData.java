/*
 * Keeps, across restarts, the registered engines keyed by "dim|x|y|z" and, for each character, the
 * set of learned block ids. get() fetches the instance from the server's data storage under NAME,
 * building it with load when saved data exists and with the constructor otherwise. load and the
 * save method mirror each other, except that dim is never written: load recovers it from the key's
 * prefix.
 */
package xyz.fennerix.dom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted engine registrations (which block, which character, under which
 * writ) and the parts each character has learned.
 */
public final class EngineData extends SavedData {
    /**
     * Name of the stored data; renaming it would leave existing saves unread.
     */
    public static final String NAME = "auren_dom_engines";

    public static final class Engine {
        public String block;
        /**
         * After a save and reload a null character comes back as "" rather than null.
         */
        public String character; // may be null; saved as ""
        public String how;       // e.g. "writ"
        public long writ;
        public String dim;
    }

    /**
     * Built by key(). Since the dim is recovered from the text before the first '|', a dim
     * containing '|' would break both load and pos().
     */
    public final Map<String, Engine> engines = new HashMap<>();   // key: dim|x|y|z
    public final Map<String, Set<String>> learned = new HashMap<>(); // character -> block ids

    public static EngineData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(EngineData::load, EngineData::new, NAME);
    }

    /**
     * For example, dim "d" at (10, 64, -3) gives "d|10|64|-3".
     */
    public static String key(String dim, BlockPos pos) {
        return dim + "|" + pos.m_123341_() + "|" + pos.m_123342_() + "|" + pos.m_123343_();
    }

    /**
     * Skips the dim part p[0] and parses the three coordinates, so the result carries no
     * dimension.
     */
    public static BlockPos pos(String key) {
        String[] p = key.split("\\|");
        return new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
    }

    /**
     * Counts only engines whose how is exactly "writ" and whose writ number matches. Two such
     * engines plus one with the same number but a different how give 2.
     */
    public int coveredBy(long writ) {
        int n = 0;
        for (Engine e : engines.values()) if (e.writ == writ && "writ".equals(e.how)) n++;
        return n;
    }

    /**
     * A character with no learned entry knows nothing, rather than causing a null dereference.
     */
    public boolean knows(String character, String block) {
        Set<String> s = learned.get(character);
        return s != null && s.contains(block);
    }

    /**
     * Fields missing from an entry read back as the tag defaults, so the character, block and how
     * are "" and writ is 0.
     */
    static EngineData load(CompoundTag tag) {
        EngineData d = new EngineData();
        CompoundTag es = tag.m_128469_("engines");
        for (String k : es.m_128431_()) {
            CompoundTag t = es.m_128469_(k);
            Engine e = new Engine();
            e.block = t.m_128461_("block");
            e.character = t.m_128461_("character");
            e.how = t.m_128461_("how");
            e.writ = t.m_128454_("writ");
            // The dim is not stored per entry; it is the text before the first '|' of the key.
            e.dim = k.substring(0, k.indexOf('|'));
            d.engines.put(k, e);
        }
        CompoundTag ls = tag.m_128469_("learned");
        for (String who : ls.m_128431_()) {
            Set<String> s = new HashSet<>();
            // 8: string tags
            for (Tag t : ls.m_128437_(who, 8)) s.add(t.m_7916_());
            d.learned.put(who, s);
        }
        return d;
    }

    /**
     * Writes engines under "engines" with their keys unchanged, and each character's learned ids
     * as a string list under "learned".
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag es = new CompoundTag();
        engines.forEach((k, e) -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("block", e.block);
            // A null character is stored as "", which is why load can never return null here.
            t.m_128359_("character", e.character == null ? "" : e.character);
            t.m_128359_("how", e.how);
            t.m_128356_("writ", e.writ);
            es.m_128365_(k, t);
        });
        tag.m_128365_("engines", es);
        CompoundTag ls = new CompoundTag();
        learned.forEach((who, s) -> {
            ListTag l = new ListTag();
            for (String b : s) l.add(StringTag.m_129297_(b));
            ls.m_128365_(who, l);
        });
        tag.m_128365_("learned", ls);
        return tag;
    }
}
