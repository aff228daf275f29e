/*
 * Holds the war config spec and, while its report switch is on, posts the online players' UUIDs to
 * a dispatcher on a fixed tick schedule. tick gates on the server's tick count and hands off to
 * report. report skips when the switch is off or while the previous post's future is unfinished.
 * reset drops that future, so the next report may post at once.
 */
package xyz.fennerix.auren.war;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;

import xyz.fennerix.auren.net.AurenHttp;

/**
 * When enabled in {@code auren-war.toml}, periodically reports the UUIDs of
 * the online players to the town battle dispatcher.
 */
public final class WarPresence {
    public static final String FILE = "auren-war.toml";

    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue REPORT;
    public static final ForgeConfigSpec.BooleanValue LIVE;

    static {
        var b = new ForgeConfigSpec.Builder();
        REPORT = b.comment("Report the complete online roster to the town battle dispatcher.")
                .define("presenceReports", false);
        // LIVE is public for other code to read; nothing in this class reads it.
        LIVE = b.comment("Run town battles in the world (db/151): soldiers from levies, a banner, PvP between the sides",
                "inside the site for the window only, wounds, and FTB chunk transfers after a battle.")
                .define("liveBattles", false);
        SPEC = b.build();
    }

    private static CompletableFuture<?> inFlight;

    private WarPresence() {}

    /** Server-tick hook; reports once every 200 ticks. */
    public static void tick(MinecraftServer server) {
        // Ticks 17, 217, 417 and so on pass; every other remainder returns.
        if (server.m_129921_() % 200 != 17) return; // once every ~10 s, offset from other timers
        report(server);
    }

    /** Posts the online players' UUIDs, if enabled and no earlier report is still pending. */
    public static void report(MinecraftServer server) {
        if (!REPORT.get()) return;
        // At most one post is outstanding, so a slow request makes later ticks skip until its
        // future completes.
        if (inFlight != null && !inFlight.isDone()) return;
        List<String> players = server.m_6846_().m_11314_().stream()
                .map(p -> p.m_20148_().toString())
                .toList();
        // The body pairs the current wall-clock milliseconds with the UUID strings in list order.
        inFlight = AurenHttp.post("/api/mc/battles/presence",
                Map.of("observed", System.currentTimeMillis(), "players", players));
    }

    /** Forgets any pending report. */
    public static void reset() {
        // The post is not cancelled here; clearing the reference only lets the next report start
        // another.
        inFlight = null;
    }
}
