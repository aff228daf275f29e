/*
 * Registers one listener whose check mirrors muster's: a hire goes through only while led is below
 * capFor of the player's rung.
 */
package xyz.fennerix.villagers.fyrd;

import com.talhanation.recruits.RecruitEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/** Cancels recruiting past the cap. */
final class RecruitsHook {
    private RecruitsHook() {}

    static void register() {
        // HIGH priority runs it ahead of normal listeners. With receiveCanceled false, it never
        // sees a hire that an earlier listener already canceled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, RecruitsHook::onHired);
    }

    private static void onHired(RecruitEvent.Hired event) {
        if (!Fyrd.on()) return;
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        if (p.m_7500_()) return; // creative players are not capped
        int cap = FyrdConfig.capFor(Other.rung(p));
        // Without the auren mod the cap is 0, so every hire by a player that m_7500_ does not
        // exempt is canceled. With cap 2 and 2 already led, the next hire is refused.
        if (Other.led(p) < cap) return;
        event.setCanceled(true);
        p.m_213846_(Component.m_237110_("auren_villagers.fyrd.no_room", 0)
                .m_130940_(ChatFormatting.GRAY));
    }

    public static void init() {
        register();
    }
}
