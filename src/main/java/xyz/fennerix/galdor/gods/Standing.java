/*
 * Reads and changes one soul's standing with a god, clamped to -100..100 on every move, and counts
 * how often the soul has called each god. Each change is reported through galdor Souls.changed.
 */
package xyz.fennerix.galdor.gods;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

/** A soul's standing toward each god, kept between -100 and 100. Standing with the
 *  patron lives on the soul itself; standing with other gods in the soul's `more` tag. */
public final class Standing {

    public static int of(ServerPlayer p, String god) {
        Souls.Soul s = AurenApi.soul(p);
        if (s == null) return 0;
        // Standing with the patron is read from the soul's own field. Any other god reads 0 until
        // it has been moved.
        if (s.patron.equals(god)) return s.patronStanding;
        return s.more.m_128469_("standing").m_128451_(god);
    }

    public static void move(ServerPlayer p, String god, int by) {
        Souls.Soul s = AurenApi.soul(p);
        if (s == null) return;
        if (s.patron.equals(god)) {
            // Example: 95 moved by 10 clamps to 100, and -98 moved by -5 clamps to -100.
            s.patronStanding = Math.max(-100, Math.min(100, s.patronStanding + by));
        } else {
            // The tag is put back because a soul with no "standing" key yields a fresh, unattached
            // tag.
            CompoundTag t = s.more.m_128469_("standing");
            t.m_128405_(god, Math.max(-100, Math.min(100, t.m_128451_(god) + by)));
            s.more.m_128365_("standing", t);
        }
        xyz.fennerix.galdor.Souls.changed(p);
    }

    /** Counts how many times this soul has called each god. */
    static void record(ServerPlayer p, String god) {
        Souls.Soul s = AurenApi.soul(p);
        if (s == null) return;
        // Missing gods start at 0. The tag is put back for the same reason as in move.
        CompoundTag t = s.more.m_128469_("called");
        t.m_128405_(god, t.m_128451_(god) + 1);
        s.more.m_128365_("called", t);
        xyz.fennerix.galdor.Souls.changed(p);
    }

    private Standing() {}
}
