/*
 * Takes points from a god's seal each time the god is called and remembers how much each seal is
 * owed. Owed points come back at a fixed number of days per point. cost runs recover before every
 * charge, so repayment is due-driven and needs no timer of its own. The debts live in a SavedData
 * stored on the overworld under "auren_galdor_seals", keyed by seal id, holding a point total and
 * the day the debt was counted from.
 */
package xyz.fennerix.galdor.gods;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;

/** Calling a god spends points from the god's seal. What was spent is remembered
 *  as owed and given back one point for every SEAL_RECOVER_DAYS days. */
public final class Seals {

    /**
     * Charge the god's seal for one calling, record the debt, and return the seal's
     * remaining points (-1 when the god has no seal or the seal cannot pay).
     * Owed points are given back first.
     */
    static int cost(MinecraftServer server, Data.God god) {
        if (god.seal.isEmpty()) return -1;
        // Due repayments are credited first, so a seal that had been drained may be able to pay
        // again.
        recover(server);
        int cost = GaldorConfig.SEAL_COST.get();

        int after = Bridge2.sealMove(server, god.seal, -cost,
                "the calling of " + god.id);

        // A negative balance after the move is taken to mean the seal could not pay, and no debt
        // is recorded.
        if (after < 0) {
            return -1;                      // the seal could not pay
        }

        // remember the debt so it can be given back
        Owed d = data(server);
        // The per-seal tag is put back afterwards because a missing key yields a fresh, unattached
        // tag. The day is the overworld day time divided by 24000, and "since" is set only on the
        // first charge.
        CompoundTag o = d.owed.m_128469_(god.seal);
        o.m_128405_("points", o.m_128451_("points") + cost);
        if (!o.m_128441_("since")) o.m_128356_("since", server.m_129783_().m_46468_() / 24000L);
        d.owed.m_128365_(god.seal, o);
        d.m_77762_();

        return after;
    }

    /** Gives each seal back one owed point for every SEAL_RECOVER_DAYS days since it was charged. */
    static void recover(MinecraftServer server) {
        Owed d = data(server);
        long day = server.m_129783_().m_46468_() / 24000L;
        int per = GaldorConfig.SEAL_RECOVER_DAYS.get();
        for (String seal : d.owed.m_128431_()) {
            CompoundTag o = d.owed.m_128469_(seal);
            // Example: since 10, day 25 and a SEAL_RECOVER_DAYS of 7 give back 2. With 5 points
            // owed, 2 are given, 3 remain, and "since" moves to 24. The one leftover day then
            // counts toward the next point.
            long back = (day - o.m_128454_("since")) / per;
            // never gives back more than is owed
            int points = o.m_128451_("points");
            int give = (int) Math.min(points, back);
            if (give <= 0) continue;
            Bridge2.sealMove(server, seal, give, "recovered from callings");
            o.m_128405_("points", points - give);
            o.m_128356_("since", o.m_128454_("since") + (long) give * per);
            // A debt paid off starts no clock: the next charge sets "since" afresh.
            if (give == points) o.m_128473_("since");
            d.m_77762_();
        }
    }

    public static int owed(MinecraftServer server, String seal) {
        // A seal that has never been charged reads as 0.
        return data(server).owed.m_128469_(seal).m_128451_("points");
    }

    static final class Owed extends SavedData {
        CompoundTag owed = new CompoundTag();

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128365_("owed", owed);
            return t;
        }
    }

    static Owed data(MinecraftServer server) {
        // Loads the saved copy from the overworld's data storage, or makes an empty one the first
        // time it is asked for.
        return server.m_129783_().m_8895_().m_164861_(
                t -> { Owed d = new Owed(); d.owed = t.m_128469_("owed"); return d; },
                Owed::new, "auren_galdor_seals");
    }

    private Seals() {}
}
