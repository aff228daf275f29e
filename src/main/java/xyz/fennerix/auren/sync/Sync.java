/*
 * The background roster sync. Every intervalMinutes the online players who have a cached roster
 * (linked players; an unlinked one would only be nagged with the link hint) are queued, and one
 * of them is synced each second with RosterService.Reason.BACKGROUND, which reports nothing on
 * success or failure. Without an API token nothing is queued. Stopping the server drops the
 * queue, so a server restarted in the same JVM starts clean.
 */
package xyz.fennerix.auren.sync;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.RosterService;

/** Quiet, staggered roster refreshes for the players online. */
public final class Sync {
    private Sync() {}

    /** Players waiting for their background sync in this round. */
    private static final Deque<UUID> queue = new ArrayDeque<>();

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !SyncConfig.ENABLED.get()) return;
        MinecraftServer server = event.getServer();
        int now = server.m_129921_();
        AurenRosterCache cache = AurenServer.rosters();
        if (cache == null || !AurenConfig.hasApiToken()) return;
        if (now > 0 && now % (SyncConfig.INTERVAL_MINUTES.get() * 1200) == 0 && queue.isEmpty()) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (cache.get(p.m_20148_()).isPresent()) queue.add(p.m_20148_());
            }
        }
        // One player a second, so a full server does not ask the site all at once.
        if (now % 20 != 0 || queue.isEmpty()) return;
        ServerPlayer player = server.m_6846_().m_11259_(queue.poll());
        if (player != null) RosterService.sync(player, RosterService.Reason.BACKGROUND);
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        queue.clear();
    }
}
