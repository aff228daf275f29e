/*
 * Tracks, per house, the last week its toll was paid, and lets a player settle it by interacting
 * with an exactor entity. week() turns the wall clock into a week index, due() prices the toll
 * from the player's rung, and pressure() measures how far a house's stored paid week trails the
 * current one. onUseEntity seeds a house's record on first contact, shows the demand on a plain
 * interaction and charges only while m_6144_ holds, storing the current week once the charge
 * succeeds. All state lives in LafData.gafolPaid, keyed by house id.
 */
package xyz.fennerix.laf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Gafol, a weekly toll paid at the exactor.
 *
 *  - Due: pence per rung × the player's current rung, weekly.
 *  - Each unpaid week raises the house's pressure, up to 12.
 */
public final class Gafol {
    private Gafol() {}

    static boolean on() {
        return LafConfig.GAFOL.get();
    }

    /** Week index of now (wall clock, weekly cadence). */
    public static long week() {
        // Whole weeks since the Unix epoch; the index rises by one every 604,800,000 ms, at the
        // same instant for every house.
        return System.currentTimeMillis() / (7L * 24 * 60 * 60 * 1000);
    }

    /** What {@code p} owes this week, in pence: rung × pence per rung.
     *  Zero for a rungless player. */
    public static long due(ServerPlayer p) {
        Integer rung = AurenApi.rung(p);
        // A null or non-positive rung owes 0. Otherwise, e.g. rung 3 at 10 pence per rung owes 30;
        // the cast makes the product long, so it cannot overflow int.
        if (rung == null || rung <= 0) return 0;
        return (long) rung * LafConfig.GAFOL_PENCE_PER_RUNG.get();
    }

    /**
     * Pressure level 0–12 for a house: 0 when paid up; each week in arrears
     * adds one step.
     */
    public static int pressure(MinecraftServer server, String houseId) {
        if (!on() || houseId == null) return 0;
        LafData d = LafData.get(server);
        Long paid = d.gafolPaid.get(houseId);
        if (paid == null) return 0; // never founded its account
        // Example: paid 5 in week 9 gives lag 4 and pressure 4. A stored week ahead of now clamps
        // to 0, and more than 12 weeks behind still reports 12.
        long lag = Math.max(0, week() - paid);
        return (int) Math.min(12, lag);
    }

    /** The exactor: right-click an entity tagged auren_exactor to settle. */
    public static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!on() || e.getHand() != InteractionHand.MAIN_HAND) return;
        // Checked before cancelling, so interactions with other entities pass through untouched.
        if (!e.getTarget().m_19880_().contains("auren_exactor")) return;
        // From here on the interaction stays cancelled, even when the player turns out to owe
        // nothing.
        e.setCanceled(true);

        String house = AurenApi.houseId(p);
        if (house == null) {
            p.m_213846_(Component.m_237115_("auren_laf.gafol.no_house")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        LafData d = LafData.get(p.f_8924_);
        long week = week();
        if (!d.gafolPaid.containsKey(house)) {
            // A house new to the toll counts as paid through last week, so
            // it owes this week.
            d.gafolPaid.put(house, week - 1);
            d.m_77762_();
        }
        // After seeding, paid is never null here. On a first visit week - paid is 1, and pressure
        // then reports 1 for that house until it pays.
        long paid = d.gafolPaid.get(house);
        // A rungless player owes nothing.
        long sum = due(p);
        // Being paid through this week or owing 0 both end the visit with the quit message.
        if (paid >= week || sum <= 0) {
            p.m_213846_(Component.m_237115_("auren_laf.gafol.quit").m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (!p.m_6144_()) {
            // The demand shows this week's sum and the number of weeks since the stored paid week.
            p.m_213846_(Component.m_237110_("auren_laf.gafol.demand",
                    Component.m_237113_(String.valueOf(sum)).m_130940_(ChatFormatting.BLUE), week - paid));
            return;
        }
        // Sneak to pay; the charge is keyed per house per week.
        AurenApi.charge(p, "gafol", house + ":" + week, sum, (ok, pence) -> {
            if (!ok) {
                p.m_213846_(Component.m_237115_("auren_laf.gafol.short").m_130940_(ChatFormatting.GRAY));
                return;
            }
            // LafData is fetched again inside the callback instead of reusing d.
            LafData d2 = LafData.get(p.f_8924_);
            d2.gafolPaid.put(house, week);
            d2.m_77762_();
            // Reports the pence value handed back by the charge, not the locally computed sum.
            p.m_213846_(Component.m_237110_("auren_laf.gafol.paid",
                    Component.m_237113_(String.valueOf(pence)).m_130940_(ChatFormatting.BLUE)));
        });
    }
}
