/*
 * Keeps the steward's memory across restarts as world saved data: a map of begun plots keyed by
 * plot number, and a set of town names called crown. get() fetches the single instance stored
 * under "auren_steward", using load to read an existing save and the no-argument constructor
 * otherwise. m_7176_ writes both collections back in the same layout that load reads. Both
 * collections are public and edited by callers directly, and both keep their insertion order
 * through a save and load.
 */
package xyz.fennerix.villagers.steward;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StewardData extends SavedData {

    /**
     * hut is saved as three separate ints, x, y and z, and rebuilt into a position on load.
     */
    public record Begun(int plot, int n, String town, String kind, BlockPos hut, int told, boolean decoration) {}

    public final Map<Integer, Begun> begun = new LinkedHashMap<>();

    public final Set<String> crown = new LinkedHashSet<>();

    public static StewardData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(StewardData::load, StewardData::new, "auren_steward");
    }

    static StewardData load(CompoundTag tag) {
        StewardData d = new StewardData();
        // 10: compound tags
        for (Tag t : tag.m_128437_("begun", 10)) {
            CompoundTag c = (CompoundTag) t;
            // Entries are keyed by the stored plot number, so if two entries share a plot, only
            // the later one is kept.
            d.begun.put(c.m_128451_("plot"), new Begun(c.m_128451_("plot"), c.m_128451_("n"), c.m_128461_("town"),
                    c.m_128461_("kind"), new BlockPos(c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("z")),
                    c.m_128451_("told"), c.m_128471_("decoration")));
        }
        // 8: string tags
        for (Tag t : tag.m_128437_("crown", 8)) d.crown.add(t.m_7916_());
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Entries are written in the map's insertion order, which load reproduces, so they come
        // back in the order they were added.
        for (Begun b : begun.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("plot", b.plot()); c.m_128405_("n", b.n()); c.m_128359_("town", b.town());
            c.m_128359_("kind", b.kind());
            c.m_128405_("x", b.hut().m_123341_()); c.m_128405_("y", b.hut().m_123342_()); c.m_128405_("z", b.hut().m_123343_());
            c.m_128405_("told", b.told());
            c.m_128379_("decoration", b.decoration());
            list.add(c);
        }
        tag.m_128365_("begun", list);
        ListTag crown = new ListTag();
        for (String town : this.crown) crown.add(StringTag.m_129297_(town));
        tag.m_128365_("crown", crown);
        return tag;
    }
}
