/*
 * Ties Ars Nouveau spells to the ǣdre through two low-priority Forge listeners, which register
 * adds once. onCost runs while a spell's cost is worked out: a blessed player pays through the
 * Godas boon and spends nothing, and anyone else has the cost multiplied by the line's factor and
 * the tradition's. onCast passes each player cast that was not cancelled on to Wild.
 */
package xyz.fennerix.auren.aedre;

import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.event.SpellCostCalcEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.otherworld.Wild;

/**
 * Weighing Ars Nouveau's casts against the ǣdre.
 *
 * The cost is adjusted in {@code SpellCostCalcEvent} at low priority: a
 * blessed cast is paid by the boon and costs nothing, otherwise the cost is
 * scaled by the line's cost factor and the tradition's. Each cast that goes
 * through is also handed to {@link Wild}.
 */
public final class ArsHooks {

    private ArsHooks() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, ArsHooks::onCost);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, ArsHooks::onCast);
        AurenMod.LOG.info("Auren: the \u01e2dre weighs Ars Nouveau's costs");
    }

    /** Gives each cast that was not cancelled to {@link Wild}. */
    private static void onCast(SpellCastEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Wild.maybe(player, "ars", "", null);
    }

    private static void onCost(SpellCostCalcEvent event) {
        // The cost is left alone when lines are inactive, when the event has no context, or when
        // the unwrapped caster is not a server player.
        if (!Lines.active() || event.context == null
                || !(event.context.getUnwrappedCaster() instanceof ServerPlayer player)) {
            return;
        }
        // judge runs before the blessing check, so it is reached for blessed casts as well,
        // although its result is then unused.
        Traditions.Cast cast = Traditions.judge(player, "ars_nouveau:glyphs", "");
        if (Godas.blesses(player)) {
            Godas.boonCast(player, event.currentCost);
            event.currentCost = 0;
            return;
        }
        double f = Aedre.costFactor(player) * cast.costFactor();
        // A combined factor within 1% of 1 leaves the cost untouched; 0.995 is skipped, while 1.5
        // on a cost of 30 gives 45.
        if (Math.abs(f - 1.0) < 0.01) {
            return;
        }
        event.currentCost = Math.max(0, (int) Math.round(event.currentCost * f));
    }
}
