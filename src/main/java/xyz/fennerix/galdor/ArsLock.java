/*
 * Registers one Forge listener that vets each Ars Nouveau spell cast by a server player through
 * Locks. It checks the mod as a whole first and then each glyph, and on the first refusal it
 * cancels the event, calls Locks.refuse and stops. Nothing is checked while Locks.on() is false or
 * the caster is not a ServerPlayer.
 */
package xyz.fennerix.galdor;

import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Gates Ars Nouveau spell casts by the caster's blood: first the mod as a
 * whole, then each glyph of the spell by its id, tier and schools.
 *
 * Runs at the highest priority and cancels: a forbidden cast never starts.
 */
final class ArsLock {
    private ArsLock() {}

    static void register() {
        // With false, casts that another listener already cancelled are not delivered here.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ArsLock::onCast);
        AurenGaldor.LOG.info("Auren Galdor: Ars Nouveau's casts are weighed by the blood");
    }

    private static void onCast(SpellCastEvent event) {
        if (!Locks.on() || !(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Locks.allowed(p, "ars_nouveau")) { event.setCanceled(true); Locks.refuse(p); return; }

        // Every glyph in the recipe must be allowed, or the whole cast is refused.
        var spell = event.spell;
        // A cast with no spell or no recipe passes once the mod check has allowed it.
        if (spell == null || spell.recipe == null) return;
        for (var part : spell.recipe) {
            var schools = new ArrayList<String>();
            if (part.spellSchools != null) {
                for (var s : part.spellSchools) schools.add(s.getId());
            }
            // A glyph with no config tier counts as tier 1.
            int tier = part.getConfigTier() == null ? 1 : part.getConfigTier().value;
            if (!Locks.glyphAllowed(p, part.getRegistryName().toString(), tier, schools)) {
                event.setCanceled(true); Locks.refuse(p); return;
            }
        }
    }
}
