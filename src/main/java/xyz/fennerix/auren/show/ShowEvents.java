/*
 * Hooks the show into the Forge event bus: relic data is added on reload, arenas are recovered at
 * start, state is cleaned up at stop, and the work runs on a throttled tick.
 */
package xyz.fennerix.auren.show;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lifecycle and tick wiring for the show's arenas and temporary blocks. */
@Mod.EventBusSubscriber(modid = "auren")
public final class ShowEvents {

    /**
     * Counts END-phase server ticks. Every twentieth one runs the periodic work, which is once a
     * second at the normal twenty ticks per second.
     */
    private static int tick;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reload(AddReloadListenerEvent e) {
        e.addListener(new ShowRelics());
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        ShowArenas.start(e.getServer()); // boot sweep: clear state an unclean stop stranded
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Active and raised arenas reset before the final save, then every temporary block is swept.
        for (String id : List.copyOf(ShowArenas.all(e.getServer()).m_128431_())) {
            CompoundTag rec = ShowArenas.record(e.getServer(), id);
            // Only active and raised arenas reset here. Cooling ones keep their flag on disk and
            // are reset by the start sweep.
            if (rec.m_128403_("boss_uuid") || rec.m_128471_("raised")) ShowArenas.reset(e.getServer(), id);
        }
        ShowTemp.tick(e.getServer(), true);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || ++tick % 20 != 0) return;
        // Temporary blocks are swept before the arenas tick, within the same pass.
        ShowTemp.tick(e.getServer(), false);
        ShowArenas.tick(e.getServer());
    }

    private ShowEvents() {}
}
