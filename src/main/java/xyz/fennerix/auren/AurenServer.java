/*
 * Holds the state that lasts one server run: the live MinecraftServer, its roster cache, and two
 * lists for tasks deferred by a tick. onServerStarting fills this state, and onServerStopped
 * empties it and resets the modules' session state. onServerTick drains the due tasks in the END
 * phase before ticking each module. Other code reaches the server through server(), rosters() and
 * onServerThread, which drops work aimed at a server that is no longer running; the remaining
 * lookups delegate to CharacterService and RosterService.
 */
package xyz.fennerix.auren;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.character.StartingKits;
import xyz.fennerix.auren.contest.Contests;
import xyz.fennerix.auren.folc.Folc;
import xyz.fennerix.auren.freight.Charters;
import xyz.fennerix.auren.land.LandAccess;
import xyz.fennerix.auren.market.Bank;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.sweep.Sweep;
import xyz.fennerix.auren.war.Battles;
import xyz.fennerix.auren.war.WarPresence;

/**
 * Server-wide Auren state: the running server, its roster cache, and tasks deferred to the next
 * server tick.
 */
public final class AurenServer {

    /**
     * Static members only; never instantiated.
     */
    private AurenServer() {}

    /**
     * Set only by onServerStarting and cleared by onServerStopped; onServerThread compares against
     * it by identity.
     */
    @Nullable
    private static MinecraftServer server;

    /** Tasks due at the end of the current server tick. */
    private static final List<Runnable> afterNextTick = new ArrayList<>();

    /**
     * Tasks queued since the last drain. They are moved to {@link #afterNextTick} after it has run,
     * so they run at the end of the following tick.
     */
    private static final List<Runnable> queuedForTick = new ArrayList<>();
    /**
     * Loaded at start from the server's m_129843_ path; null before start and after stop.
     */
    @Nullable
    private static AurenRosterCache rosters;

    static void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        rosters = AurenRosterCache.load(server.m_129843_(LevelResource.f_78182_).normalize());
        // Open the per-world saved data now.
        AurenCharacterData.get(server);
        StartingKits.loadOnStart();
    }

    static void onServerStopped(ServerStoppedEvent event) {
        server = null;
        rosters = null;
        // No deferred task may carry over into a server restarted in the same JVM.
        afterNextTick.clear();
        queuedForTick.clear();
        // Session state of the modules.
        Arrival.onServerStopped();
        WarPresence.reset();
        Battles.reset();
        Contests.reset();
        LandAccess.reset();
        Charters.reset();
    }

    /**
     * Runs {@code task} once, at the end of the next server tick.
     *
     * <p>Must be called on the server thread.
     */
    public static void afterNextTick(Runnable task) {
        // Both lists are plain ArrayLists with no locking, hence the server-thread rule. A task
        // queued during tick 10, before this handler or by a task it runs, moves to afterNextTick
        // in that handler and runs at the end of tick 11. A task queued after the handler in tick
        // 10 waits for tick 11's transfer and runs at the end of tick 12.
        queuedForTick.add(task);
    }

    /** Runs the due deferred tasks, then ticks the server modules. */
    static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END counts; START returns before either list is touched.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!afterNextTick.isEmpty()) {
            // The due tasks are copied and the list is cleared before any runs, so a task that
            // throws leaves no entry behind to run again.
            List<Runnable> due = new ArrayList<>(afterNextTick);
            afterNextTick.clear();
            for (Runnable task : due) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // A failing task must not stop the ones after it.
                    AurenMod.LOG.error("Auren: deferred task failed", e);
                }
            }
        }
        // Tasks queued since the last drain run at the end of the next tick.
        afterNextTick.addAll(queuedForTick);
        // Clearing right after the transfer moves each queued task exactly once.
        queuedForTick.clear();

        // Deferred tasks drain even when no server is held; the module ticks run only while one
        // is.
        if (server != null) {
            Arrival.tick(server);
            WarPresence.tick(server);
            Battles.tick(server);
            Contests.tick(server);
            // Retry pending bank work once a minute.
            if (server.m_129921_() % 1200 == 800) {
                Bank.retry(server);
            }
            LandAccess.tick(server);
            Charters.tick(server);
            Aedre.tick(server);
            Folc.tick(server);
            Sweep.tick(server);
        }
    }

    /** The live server, or {@code null} outside a running server. */
    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    /** The live server's roster cache, or {@code null} outside of a running server. */
    @Nullable
    public static AurenRosterCache rosters() {
        return rosters;
    }

    /**
     * Runs {@code task} on {@code expected}'s server thread, but only while it is still the running
     * server; otherwise the task is dropped.
     */
    public static void onServerThread(MinecraftServer expected, Runnable task) {
        // Returns without scheduling when expected isn't the held server or its m_130010_() is
        // false, so a task for a stopped or replaced server is dropped before it is queued.
        if (server != expected || !expected.m_130010_()) {
            return;
        }
        expected.execute(() -> {
            // The server may have stopped or been replaced before the task runs.
            if (server == expected) {
                task.run();
            }
        });
    }

    /** The player's active character id, empty if none is chosen. */
    public static Optional<String> activeCharacterId(UUID player) {
        return CharacterService.activeCharacterId(player);
    }

    /**
     * The house id of the player's active character, empty if there is no active character or it
     * has no house.
     */
    public static Optional<String> activeHouseId(UUID player) {
        // The active id is looked up first; with none, the roster is never consulted.
        Optional<String> id = CharacterService.activeCharacterId(player);
        if (id.isEmpty()) {
            return Optional.empty();
        }
        // Searches the player's roster for the entry whose id matches. An id missing from the
        // roster, a matching entry with no house, or a house without an id all yield empty.
        return RosterService.charactersOf(player).stream()
            .filter(c -> c.id.equals(id.get()) && c.house != null && c.house.id != null)
            .map(c -> c.house.id)
            .findFirst();
    }

    /** Seconds left on the player's cooldown, as kept by {@link CharacterService}. */
    public static long cooldownRemainingSeconds(ServerPlayer player) {
        return CharacterService.cooldownRemainingSeconds(player);
    }
}
