/*
 * Keeps wards as entries in the "wards" list of BlotData. Each entry holds a dimension id, a
 * packed block position, a kind, a radius, an expiry in game ticks and the placer's id. add
 * appends an entry and writes an audit line. warded answers whether a point lies inside a matching
 * live ward, dropping expired entries on the way, and remove deletes entries by dimension, position and kind.
 * Each change marks the data dirty so it is saved.
 */
package xyz.fennerix.blot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

import xyz.fennerix.auren.otherworld.AurenAudit;

/** Wards stored in world data, pruned by time, anchored to a position and dimension. */
public final class Wards {

    public static void add(ServerLevel level, BlockPos c, String kind, int radius, long until, String by) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", level.m_46472_().m_135782_().toString());
        t.m_128356_("pos", c.m_121878_());
        t.m_128359_("kind", kind);
        // Radius is clamped to 1 through 128, so 0 is stored as 1 and 200 as 128.
        t.m_128405_("radius", Math.max(1, Math.min(128, radius)));
        t.m_128356_("until", until);
        t.m_128359_("by", by == null ? "" : by);

        BlotData data = BlotData.get(level.m_7654_());
        ListTag list = data.list("wards");
        // Past the cap, the oldest ward is dropped.
        if (list.size() > 4096) list.remove(0);
        // Removal happens only once the list already holds more than 4096 entries, so it peaks at
        // 4097.
        list.add(t);
        data.m_77762_();
        // The audit line shows the radius as passed in, before clamping.
        AurenAudit.line(level.m_7654_(), "ward " + kind + " at " + c.m_123344_()
                + " r=" + radius);
    }

    /** True when a ward of this kind holds over `at` right now. Prunes the expired. */
    public static boolean warded(ServerLevel level, BlockPos at, String kind) {
        BlotData data = BlotData.get(level.m_7654_());
        ListTag list = data.list("wards");
        long now = level.m_46467_();
        String dim = level.m_46472_().m_135782_().toString();
        boolean pruned = false, hit = false;
        // Walking backwards keeps the remaining indexes valid as expired entries are removed;
        // after a hit the loop keeps going only to prune.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag t = list.m_128728_(i);
            // An entry whose until equals now still holds; it is dropped on the first call after
            // that tick.
            if (t.m_128454_("until") < now) { list.remove(i); pruned = true; continue; }
            if (hit || !t.m_128461_("dim").equals(dim)) continue;
            String k = t.m_128461_("kind");
            // "any" matches every kind, and an "all" ward matches every query except blessing:
            // ones, so a blessing:hearth query is met only by that exact kind.
            if (!(kind.equals("any") || k.equals(kind) || (k.equals("all") && !kind.startsWith("blessing:")))) continue;
            if (BlockPos.m_122022_(t.m_128454_("pos")).m_123314_(at, t.m_128451_("radius"))) hit = true;
        }
        if (pruned) data.m_77762_();
        return hit;
    }

    public static void remove(ServerLevel level, BlockPos c, String kind) {
        ListTag list = BlotData.get(level.m_7654_()).list("wards");
        String dim = level.m_46472_().m_135782_().toString();
        list.removeIf(t -> ((CompoundTag) t).m_128461_("dim").equals(dim)
                && ((CompoundTag) t).m_128454_("pos") == c.m_121878_()
                && ((CompoundTag) t).m_128461_("kind").equals(kind));
        BlotData.get(level.m_7654_()).m_77762_();
    }

    private Wards() {}
}
