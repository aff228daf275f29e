/*
 * Ties Iron's Spells to the ǣdre through two Forge listeners. onCast runs at low priority when a
 * spell is cast and may rewrite its mana cost: a wild cast or a blessed cast costs nothing, and
 * any other is scaled by the line and tradition factors. onChangeMana runs at lowest priority and
 * turns each drop in a player's mana into a draw. It tells the draw listeners the raw amount and
 * charges the line using the factors of the player's last judged cast.
 */
package xyz.fennerix.auren.aedre;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.otherworld.Wild;

/**
 * The draw read by Iron's Spells.
 *
 * The mana a player spends is read from {@code ChangeManaEvent} as the
 * difference between the old and the new mana, and handed to the draw
 * listeners and to the line. Spell costs are adjusted in
 * {@code SpellOnCastEvent} before the mana is taken.
 */
public final class IronsHooks {

    private IronsHooks() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, IronsHooks::onChangeMana);
        // Adjusts the spell's mana cost before it is taken.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, IronsHooks::onCast);
        AurenMod.LOG.info("Auren: the \u01e2dre listens to Iron's Spells' mana");
    }

    private static void onChangeMana(ChangeManaEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.m_6084_() || player.f_19797_ < 40) {
            return;
        }
        // Only a fall in mana counts. Going from 50 to 44 spends 6, while regaining from 44 to 45
        // gives -1 and is ignored, as is any drop of 0.01 or less.
        float spent = event.getOldMana() - event.getNewMana();
        if (spent <= 0.01f) {
            return;
        }
        // Draw listeners hear the full amount; the tradition's factors
        // apply only to what the line is charged.
        for (AurenApi.DrawListener l : AurenApi.DRAWN) {
            l.drawn(player, spent);
        }
        // The factors come from Traditions.lastCast, not from anything in this event.
        Traditions.Cast cast = Traditions.lastCast(player);
        Aedre.spent(player, spent, cast.drawFactor(), cast.stainFactor());
    }

    private static void onCast(SpellOnCastEvent event) {
        // Unlike onChangeMana, this listener does nothing at all while lines are inactive.
        if (!(event.getEntity() instanceof ServerPlayer player) || !Lines.active()) {
            return;
        }
        // Wild is asked first, so a free wild cast is never judged and is never charged to the
        // boon.
        Wild.Result wild = Wild.maybe(player, "irons", "", null);
        if (wild.free()) {
            // A wild cast costs no mana.
            event.setManaCost(0);
            return;
        }
        Traditions.Cast cast = Traditions.judge(player,
                event.getSchoolType().getId().toString(), event.getSpellId());
        if (Godas.blesses(player)) {
            Godas.boonCast(player, event.getManaCost());
            // A blessed cast is paid by the boon instead of mana.
            event.setManaCost(0);
            return;
        }
        double f = Aedre.costFactor(player) * cast.costFactor();
        // Same 1% margin and rounding as the Ars hook: a cost of 40 with factor 0.75 becomes 30,
        // and the result never goes below 0.
        if (Math.abs(f - 1.0) < 0.01) {
            return;
        }
        event.setManaCost(Math.max(0, (int) Math.round(event.getManaCost() * f)));
    }
}
