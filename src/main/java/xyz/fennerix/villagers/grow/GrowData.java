/*
 * Keeps grow's saved world data: the keep-clear places staff set and the last survey of each town,
 * stored as NBT compound tags. get() fetches or creates the one instance under the name
 * auren_grow. load() rebuilds it from a tag, and m_7176_ writes the same keys in the same shapes,
 * so the two must change together. Grow adds to and removes from both lists directly and calls
 * m_77762_ after each change.
 */
package xyz.fennerix.villagers.grow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Where staff have said nothing may be built, and the surveys already read. */
public final class GrowData extends SavedData {
    /** Places where no town may build. */
    public final List<Plots.Clear> clear = new ArrayList<>();

    /** The last survey of each town. */
    public final List<Survey> surveys = new ArrayList<>();

    /**
     * day holds whatever Burhs.today() returned when the survey finished.
     */
    public record Survey(String town, int x, int z, int radius, long day, List<Plots.Plot> plots) {}

    /**
     * Always goes through the server to the storage of the same level, whichever level is passed,
     * so every level shares one copy.
     */
    public static GrowData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(GrowData::load, GrowData::new, "auren_grow");
    }

    /**
     * Lists are read as type 10, compound tags; a missing list reads as empty, so a tag without
     * surveys loads with none.
     */
    static GrowData load(CompoundTag tag) {
        GrowData d = new GrowData();
        for (Tag t : tag.m_128437_("clear", 10)) {
            CompoundTag c = (CompoundTag) t;
            d.clear.add(new Plots.Clear(c.m_128451_("x"), c.m_128451_("z"),
                    c.m_128451_("radius"), c.m_128461_("name")));
        }
        for (Tag t : tag.m_128437_("surveys", 10)) {
            CompoundTag s = (CompoundTag) t;
            List<Plots.Plot> plots = new ArrayList<>();
            for (Tag pt : s.m_128437_("plots", 10)) {
                CompoundTag p = (CompoundTag) pt;
                // Argument order must match Plot's components: x, z, size, y, rise, distance.
                plots.add(new Plots.Plot(p.m_128451_("x"), p.m_128451_("z"), p.m_128451_("size"),
                        p.m_128451_("y"), p.m_128451_("rise"), p.m_128451_("distance")));
            }
            d.surveys.add(new Survey(s.m_128461_("town"), s.m_128451_("x"), s.m_128451_("z"),
                    s.m_128451_("radius"), s.m_128454_("day"), plots));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag cl = new ListTag();
        for (Plots.Clear c : clear) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("x", c.x());
            t.m_128405_("z", c.z());
            t.m_128405_("radius", c.radius());
            t.m_128359_("name", c.name());
            cl.add(t);
        }
        tag.m_128365_("clear", cl);
        ListTag sl = new ListTag();
        for (Survey s : surveys) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("town", s.town());
            t.m_128405_("x", s.x());
            t.m_128405_("z", s.z());
            t.m_128405_("radius", s.radius());
            // Stored as a long, matching the record's field.
            t.m_128356_("day", s.day());
            ListTag pl = new ListTag();
            for (Plots.Plot p : s.plots()) {
                CompoundTag pt = new CompoundTag();
                pt.m_128405_("x", p.x());
                pt.m_128405_("z", p.z());
                pt.m_128405_("size", p.size());
                pt.m_128405_("y", p.y());
                pt.m_128405_("rise", p.rise());
                pt.m_128405_("distance", p.distance());
                pl.add(pt);
            }
            t.m_128365_("plots", pl);
            sl.add(t);
        }
        tag.m_128365_("surveys", sl);
        return tag;
    }
}
