/*
 * Registers the mod's listeners on the Forge event bus, so spawn checks, spawn finalizing and the
 * server tick all go to Wilds, and server start loads the zone file through FeralZones.refresh.
 */
package xyz.fennerix.feral;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Auren Feral: the living wilds. Nature's own spawning turned up outside the "settled" areas
 *  named in auren-feral.json, and no hostile spawning inside its havens.
 *  Everything tunable is in that one file, re-read live. */
@Mod(AurenFeral.MODID)
public final class AurenFeral {
    public static final String MODID = "auren_feral";
    public static final Logger LOG = LoggerFactory.getLogger("AurenFeral");

    public AurenFeral() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener(Wilds::onPositionCheck);
        // LOW priority makes this run after the listeners registered at normal or higher priority
        // for the same event.
        bus.addListener(EventPriority.LOW, Wilds::onFinalize);
        bus.addListener(Wilds::onServerTick);
        // At startup checked is still zero, so the two-second throttle in refresh lets this first
        // read through.
        bus.addListener((ServerStartingEvent e) -> FeralZones.refresh());
    }
}
