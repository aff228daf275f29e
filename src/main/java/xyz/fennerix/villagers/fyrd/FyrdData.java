/*
 * Stores named war grounds as saved data on the server's m_129783_ level, round-tripping them
 * through a grounds compound keyed by name. Fyrd reads and edits the public grounds map directly,
 * then calls m_77762_.
 */
package xyz.fennerix.villagers.fyrd;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The fyrd's own small memory: named war grounds. */
public final class FyrdData extends SavedData {
    public static final String NAME = "auren_fyrd";

    /** A war ground: a circle of the given radius around x, z in one dimension. */
    public record Ground(String name, String dim, int x, int z, int radius) {
        public boolean holds(String dimension, double px, double pz) {
            double dx = px - x, dz = pz - z;
            // The edge counts as inside: a ground at 0, 0 with radius 16 holds 16, 0 because 256
            // <= 256, but not 12, 12 because 288 > 256. The radius is widened to double before
            // squaring.
            return dim.equals(dimension) && dx * dx + dz * dz <= (double) radius * radius;
        }
    }

    /**
     * Insertion order is kept, and that order decides the first matching ground in Fyrd.tick.
     */
    public final Map<String, Ground> grounds = new LinkedHashMap<>();

    public static FyrdData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FyrdData::load, FyrdData::new, NAME);
    }

    static FyrdData load(CompoundTag tag) {
        FyrdData d = new FyrdData();
        CompoundTag g = tag.m_128469_("grounds");
        for (String name : g.m_128431_()) {
            CompoundTag t = g.m_128469_(name);
            // The name comes from the sub-tag's key; dim, x, z and r must match the keys written
            // in m_7176_.
            d.grounds.put(name, new Ground(name, t.m_128461_("dim"),
                    t.m_128451_("x"), t.m_128451_("z"), t.m_128451_("r")));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag g = new CompoundTag();
        grounds.values().forEach(ground -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", ground.dim()); t.m_128405_("x", ground.x());
            t.m_128405_("z", ground.z()); t.m_128405_("r", ground.radius());
            g.m_128365_(ground.name(), t);
        });
        tag.m_128365_("grounds", g);
        return tag;
    }
}
