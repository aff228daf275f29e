/*
 * Cancels an Iron's Spells cast and tells the player why when the locks are on and the caster's
 * soul does not open the irons_spellbooks namespace. Casts by anything other than a server player
 * always go through.
 */
package xyz.fennerix.galdor;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Locks Iron's Spells 'n Spellbooks: a cast by a player the blood does not allow is
 * cancelled before it happens.
 */
final class IronsLock {

    private IronsLock() {}

    static void register() {
        // Highest priority so the cancel lands before other listeners react; the false argument
        // skips events that another listener has already cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, IronsLock::onPreCast);
        AurenGaldor.LOG.info("Auren Galdor: Iron's Spells' casts are weighed by the blood");
    }

    private static void onPreCast(SpellPreCastEvent event) {
        if (!Locks.on() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (Locks.allowed(p, "irons_spellbooks")) {
            return;
        }

        event.setCanceled(true);
        Locks.refuse(p);
    }
}
