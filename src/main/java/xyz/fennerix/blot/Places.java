/*
 * Keeps a list of marked places in the Blot's saved data under "places", one compound tag per
 * place holding its dimension id string, position, kind, name and radius. mark appends a tag and
 * writes an audit line. remove deletes the tags near a point in the same dimension. describe
 * renders every tag as text, and named and is look up a place that covers a point. All of them
 * work on the one list returned by BlotData.get(server).list("places"), so a change made through
 * one method is seen at once by the others.
 */
package xyz.fennerix.blot;

/**
 * Marked places, kept in the Blot's saved data under "places": each with its dimension,
 * position, kind, name and radius. Marking and unmarking are written to the audit log.
 */
public final class Places {
    private Places() {}

    /**
     * Marks a place of the given kind and name, reaching radius blocks from center.
     */
    public static void mark(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos center,
                            String kind, String name, int radius, String reason) {
        // The dimension is stored as its id string, so remove and named can match it with a plain
        // string equals.
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("dim", level.m_46472_().m_135782_().toString());
        t.m_128356_("pos", center.m_121878_());
        t.m_128359_("kind", kind);
        t.m_128359_("name", name);
        t.m_128405_("radius", radius);
        // Nothing checks for an existing place at the same spot or with the same name, so marking
        // twice gives two entries: remove takes both, while named returns whichever comes first in
        // the list.
        BlotData.get(level.m_7654_()).list("places").add(t);
        BlotData.get(level.m_7654_()).m_77762_();
        xyz.fennerix.auren.otherworld.AurenAudit.line(level.m_7654_(),
                "place marked " + kind + " " + name + " at " + center.m_123344_() + " reason=" + reason);
    }


    /**
     * mark does not check its kind argument against this list, so any kind string can be stored.
     */
    public static final java.util.List<String> KINDS = java.util.List.of("seal_chamber", "witness_shrine", "crown_shrine");

    /** Unmarks every place in this dimension whose position lies within the given distance of at; returns how many. */
    public static int remove(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos at, int within, String reason) {
        String dim = level.m_46472_().m_135782_().toString();
        net.minecraft.nbt.ListTag l = BlotData.get(level.m_7654_()).list("places");
        int n = 0;
        // Walks the list backwards so that removing entry i leaves the indices still to be visited
        // unchanged; a forward walk would skip the entry that slides into slot i.
        for (int i = l.size() - 1; i >= 0; i--) {
            net.minecraft.nbt.CompoundTag t = l.m_128728_(i);
            // The distance test uses the caller's within for every place and ignores each place's
            // stored radius, unlike named.
            if (t.m_128461_("dim").equals(dim)
                    && net.minecraft.core.BlockPos.m_122022_(t.m_128454_("pos")).m_123314_(at, within)) {
                l.remove(i);
                n++;
                xyz.fennerix.auren.otherworld.AurenAudit.line(level.m_7654_(),
                        "place unmarked " + t.m_128461_("kind") + " " + t.m_128461_("name") + " reason=" + reason);
            }
        }
        // The follow-up BlotData call is made only when at least one entry went, so a miss leaves
        // the saved data as it was.
        if (n > 0) {
            BlotData.get(level.m_7654_()).m_77762_();
        }
        return n;
    }

    /** One line per marked place: kind, name, position, radius and dimension. */
    public static java.util.List<String> describe(net.minecraft.server.MinecraftServer srv) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        // Each element is cast straight to a compound tag, since mark only ever adds compound tags
        // to this list.
        for (net.minecraft.nbt.Tag e : BlotData.get(srv).list("places")) {
            net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag) e;
            out.add(t.m_128461_("kind") + " \"" + t.m_128461_("name") + "\" at "
                    + net.minecraft.core.BlockPos.m_122022_(t.m_128454_("pos")).m_123344_()
                    + " r" + t.m_128451_("radius") + " (" + t.m_128461_("dim") + ")");
        }
        return out;
    }

    /**
     * True exactly when named finds a place of this kind covering at.
     */
    public static boolean is(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos at, String kind) {
        return named(level, at, kind) != null;
    }

    /** The marked place of this kind whose radius covers at, or null if there is none. */
    public static net.minecraft.nbt.CompoundTag named(net.minecraft.server.level.ServerLevel level,
                                                      net.minecraft.core.BlockPos at, String kind) {
        String dim = level.m_46472_().m_135782_().toString();
        for (net.minecraft.nbt.Tag e : BlotData.get(level.m_7654_()).list("places")) {
            net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag) e;
            // A place covers at when at lies within that place's own stored radius of its
            // position. The first match in list order wins, so overlapping places of one kind
            // resolve to the one marked earliest.
            if (t.m_128461_("kind").equals(kind) && t.m_128461_("dim").equals(dim)
                    && net.minecraft.core.BlockPos.m_122022_(t.m_128454_("pos"))
                       .m_123314_(at, t.m_128451_("radius"))) {
                return t;
            }
        }
        return null;
    }
}
