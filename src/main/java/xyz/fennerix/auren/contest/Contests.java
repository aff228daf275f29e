/*
 * Runs staff-defined races and bouts on the server, pulling their definitions from the web API and
 * posting results back. A tick hook polls the contest list every 200 ticks and checks race
 * progress every second tick, while a damage listener settles bouts. Both read the static RACES
 * and BOUTS maps, which only the poll rebuilds. Entries survive repolls by id, so checkpoint
 * progress, finishers and the over flag persist until the entry leaves the list or reset clears
 * everything. API timestamps are epoch seconds, compared against the wall clock.
 */
package xyz.fennerix.auren.contest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * Contests in the world — timed races on staff-marked courses and bouts in staff-marked rings,
 * polled from the web.
 *
 * <p>Races settle by checkpoint sequence: a runner must reach every marker in order, and the
 * elapsed time since the start is posted on finishing.
 * Bouts settle from a lethal hit on a contestant inside the ring: the damage is cancelled, the
 * victim left at one health, and the other contestant posted as the winner.
 *
 * <p>Off by default.
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class Contests {
    public static final String FILE = "auren-contests.toml";
    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue ENABLED;
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ENABLED = b.comment("Time races on staff courses and record bouts in staff rings for betting pools and wagers (db/158).")
                .define("contests", false);
        SPEC = b.build();
    }
    private Contests() {}

    /**
     * r is the capture radius in blocks, set to 4 when the API omits it.
     */
    private record Point(double x, double y, double z, double r) {}
    private static final class Race {
        String id, kind, dim;
        long starts, ends;
        /**
         * points and entrants are replaced on each poll, but next and done are not, so a runner
         * keeps progress across repolls.
         */
        List<Point> points = List.of();
        Set<String> entrants = Set.of();
        /**
         * Maps character id to the index of the checkpoint that runner must reach next; a missing
         * entry means 0.
         */
        final Map<String, Integer> next = new HashMap<>();
        final Set<String> done = new HashSet<>();
    }
    private static final class Bout {
        String id, dim, a, b;
        int[] box; // x1,y1,z1,x2,y2,z2 — block corners, inclusive
        long starts, ends;
        /**
         * Set once a lethal hit settles the bout and never reset by the poll, so a bout is decided
         * at most once while it stays listed.
         */
        boolean over;
        boolean inRing(ServerPlayer p) {
            // Each upper bound is widened by one because the box names whole blocks: box x1 0 and
            // x2 4 accept x from 0 to 5 inclusive.
            return p.m_9236_().m_46472_().m_135782_().toString().equals(dim)
                    && p.m_20185_() >= box[0] && p.m_20185_() <= box[3] + 1
                    && p.m_20186_() >= box[1] && p.m_20186_() <= box[4] + 1
                    && p.m_20189_() >= box[2] && p.m_20189_() <= box[5] + 1;
        }
    }
    private static final Map<String, Race> RACES = new HashMap<>();
    private static final Map<String, Bout> BOUTS = new HashMap<>();
    /**
     * Prevents overlapping list requests; it is cleared on the server thread when the reply
     * arrives, whatever its outcome.
     */
    private static boolean polling;

    /**
     * Drops all contests and the polling guard, so a reply still in flight can refill the maps
     * afterwards.
     */
    public static void reset() { RACES.clear(); BOUTS.clear(); polling = false; }

    private static String character(ServerPlayer p) {
        // A player with no active character yields the empty string, which is then matched against
        // entrant and contestant ids.
        return AurenServer.activeCharacterId(p.m_20148_()).orElse("");
    }

    public static void tick(MinecraftServer server) {
        if (!ENABLED.get()) return;
        // Polls at ticks 61, 261, 461 and so on; races are checked on every even tick.
        if (server.m_129921_() % 200 == 61) poll(server);
        if (server.m_129921_() % 2 == 0) races(server);
    }

    private static void poll(MinecraftServer server) {
        if (polling) return;
        polling = true;
        AurenHttp.<JsonObject>post("/api/mc/contests", Map.of("action", "list"))
                .whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
                    polling = false;
                    // A failure or empty body leaves the existing contests as they were.
                    if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null) return;
                    Set<String> seen = new HashSet<>();
                    for (JsonElement e : ok.body().getAsJsonArray("races")) {
                        JsonObject j = e.getAsJsonObject();
                        // Existing entries are reused, so their runner progress carries over while
                        // their definition fields are refreshed.
                        Race r = RACES.computeIfAbsent(j.get("id").getAsString(), k -> new Race());
                        r.id = j.get("id").getAsString();
                        r.kind = j.get("kind").getAsString();
                        r.dim = j.get("dim").getAsString();
                        r.starts = j.get("starts").getAsLong();
                        r.ends = j.get("ends").getAsLong();
                        List<Point> pts = new ArrayList<>();
                        for (JsonElement pe : j.getAsJsonArray("points")) {
                            JsonObject p = pe.getAsJsonObject();
                            pts.add(new Point(p.get("x").getAsDouble(), p.get("y").getAsDouble(),
                                    p.get("z").getAsDouble(), p.has("r") ? p.get("r").getAsDouble() : 4));
                        }
                        r.points = List.copyOf(pts);
                        Set<String> entrants = new HashSet<>();
                        // A non-array entrants value leaves the race with no entrants, so nobody
                        // can progress in it.
                        if (j.get("entrants").isJsonArray()) j.getAsJsonArray("entrants")
                                .forEach(x -> entrants.add(x.getAsString()));
                        r.entrants = Set.copyOf(entrants);
                        seen.add("race:" + r.id);
                    }
                    for (JsonElement e : ok.body().getAsJsonArray("bouts")) {
                        JsonObject j = e.getAsJsonObject();
                        Bout b = BOUTS.computeIfAbsent(j.get("id").getAsString(), k -> new Bout());
                        b.id = j.get("id").getAsString();
                        b.dim = j.get("dim").getAsString();
                        JsonArray box = j.getAsJsonArray("box");
                        b.box = new int[] { box.get(0).getAsInt(), box.get(1).getAsInt(), box.get(2).getAsInt(),
                                box.get(3).getAsInt(), box.get(4).getAsInt(), box.get(5).getAsInt() };
                        b.a = j.get("a").getAsString();
                        b.b = j.get("b").getAsString();
                        b.starts = j.get("starts").getAsLong();
                        b.ends = j.get("ends").getAsLong();
                        seen.add("bout:" + b.id);
                    }
                    // Contests missing from this reply are dropped; the race: and bout: prefixes
                    // keep the two id spaces apart in the one seen set.
                    RACES.keySet().removeIf(id -> !seen.contains("race:" + id));
                    BOUTS.keySet().removeIf(id -> !seen.contains("bout:" + id));
                }));
    }

    /**
     * horse accepts any AbstractHorse mount and boat any Boat.
     */
    private static boolean mounted(ServerPlayer p, String kind) {
        return switch (kind) {
            case "horse" -> p.m_20202_() instanceof AbstractHorse;
            case "boat" -> p.m_20202_() instanceof Boat;
            default -> p.m_20202_() == null; // any other kind: must not be riding at all
        };
    }

    private static void races(MinecraftServer server) {
        long nowMs = System.currentTimeMillis();
        for (Race r : RACES.values()) {
            // starts and ends are seconds, so they are scaled to milliseconds; both bounds are
            // inclusive.
            if (nowMs < r.starts * 1000 || nowMs > r.ends * 1000 || r.points.isEmpty()) continue;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                String c = character(p);
                // Finished runners are skipped for the rest of the race, so each character posts
                // at most one finish.
                if (!r.entrants.contains(c) || r.done.contains(c)) continue;
                if (!p.m_9236_().m_46472_().m_135782_().toString().equals(r.dim)) continue;
                if (!mounted(p, r.kind)) continue;
                int at = Math.min(r.next.getOrDefault(c, 0), r.points.size() - 1);
                Point pt = r.points.get(at);
                double dx = p.m_20185_() - pt.x, dy = p.m_20186_() - pt.y, dz = p.m_20189_() - pt.z;
                // Squared distance is compared with the squared radius; with r 4, a runner 3
                // blocks off on x and 3 on z gives 18, above 16, and is still outside.
                if (dx * dx + dy * dy + dz * dz > pt.r * pt.r) continue;
                // With three points, reaching point 0 shows Checkpoint 1 of 3, point 1 shows 2 of
                // 3, and point 2 finishes the race.
                if (at + 1 < r.points.size()) {
                    r.next.put(c, at + 1);
                    p.m_5661_(Component.m_237113_("Checkpoint " + (at + 1) + " of " + r.points.size()), true);
                } else {
                    r.done.add(c);
                    // Time runs from the scheduled start, not from the runner's first move, and is
                    // sampled only every other tick.
                    long ms = nowMs - r.starts * 1000;
                    p.m_213846_(Component.m_237113_("Finished in " + String.format("%.2f", ms / 1000.0) + " s."));
                    AurenHttp.post("/api/mc/contests", Map.of("action", "finish", "race", r.id,
                            "character", c, "ms", (int) ms));
                }
            }
        }
    }

    /**
     * Lowest priority runs after the other listeners, so the amount judged here is what they
     * leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (!ENABLED.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        // A hit is lethal when it equals or exceeds current health: 6 damage against 6 health is
        // settled here, 5.9 is not.
        if (event.getAmount() < victim.m_21223_()) return; // not lethal
        long now = System.currentTimeMillis() / 1000;
        String c = character(victim);
        for (Bout b : BOUTS.values()) {
            // now is in seconds to match the bout bounds; settled or out-of-window bouts are
            // ignored.
            if (b.over || now < b.starts || now > b.ends) continue;
            if (!(c.equals(b.a) || c.equals(b.b)) || !b.inRing(victim)) continue;
            event.setCanceled(true);
            // Health is set to one after cancelling, so the loser survives the hit.
            victim.m_21153_(1);
            b.over = true;
            // The victim's opponent wins: a victim who is contestant a posts b as winner.
            String winner = c.equals(b.a) ? b.b : b.a;
            AurenHttp.post("/api/mc/contests", Map.of("action", "bout", "bout", b.id, "winner", winner));
            // Only players standing inside the same ring are told.
            for (ServerPlayer p : victim.f_8924_.m_6846_().m_11314_()) {
                if (b.inRing(p)) p.m_213846_(Component.m_237113_(
                        victim.m_36316_().getName() + " falls. The bout is decided."));
            }
            // At most one bout is settled per hit.
            return;
        }
    }
}
