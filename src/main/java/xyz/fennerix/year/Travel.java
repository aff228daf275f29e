/*
 * Watches every online player each server tick and treats a dimension change or a one-tick jump
 * beyond the configured distance as a teleport. It lets such a move through while the character's
 * daily quota lasts, and otherwise sends the player back to the last position seen. Moves this
 * class makes itself (home and ferry landings) are marked in OURS first so the guard passes them,
 * and login, respawn and command teleports are marked in EXEMPT. Positions, marks and ferry
 * bookings sit in static maps keyed by player UUID, while the day's spend is kept per character in
 * YearData.
 */
package xyz.fennerix.year;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The world that notices movement. A daily quota of teleports per character,
 * measured by real teleports in the real world (the home hearth, a waystone…);
 * the Holm is never an end of one; and a non-operator snap beyond the quota
 * goes undone. The spend is told, so nobody wonders why they walk.
 */
public final class Travel {
    private Travel() {}

    /**
     * One tick's sighting of a player: the dimension id string, the position, the character id
     * (which may be null) and the server tick count when it was taken.
     */
    private record Seen(String dim, Vec3 pos, String character, long tick) {}

    /**
     * Last sighting per player; tick compares against it and then overwrites it, so a missing
     * entry makes the next tick a fresh start with no check.
     */
    private static final Map<UUID, Seen> LAST = new HashMap<>();
    /**
     * Players about to be moved by this class; the flag is added before the teleport and taken
     * back by the next tick that reaches the move check.
     */
    private static final Set<UUID> OURS = new HashSet<>();
    /**
     * Players whose next check is skipped; filled by exempt() and drained in tick.
     */
    private static final Set<UUID> EXEMPT = new HashSet<>();

    // ────────────────────────────────────────────────────────────────────────
    // The Holm (auren-dom's holm.json, read for this guard alone)
    // ────────────────────────────────────────────────────────────────────────

    public record Circle(String name, int x, int z, int r) {}

    /**
     * Cache for holm(); null until the first call, and nothing shown resets it, so edits to
     * holm.json are read once per server run.
     */
    private static List<Circle> holm;

    /**
     * Reads name, x, z and r for each region on first use; a missing field or bad JSON throws and
     * is logged, and only a list that is still empty falls back to the built-in circles.
     */
    public static List<Circle> holm() {
        if (holm == null) {
            List<Circle> out = new ArrayList<>();
            Path f = FMLPaths.CONFIGDIR.get().resolve("auren-dom").resolve("holm.json");
            try {
                if (Files.exists(f)) {
                    JsonObject o = new Gson().fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
                    for (JsonElement e : o.getAsJsonArray("regions")) {
                        JsonObject r = e.getAsJsonObject();
                        out.add(new Circle(r.get("name").getAsString(), r.get("x").getAsInt(), r.get("z").getAsInt(), r.get("r").getAsInt()));
                    }
                }
            } catch (Exception ex) {
                AurenYear.LOG.warn("auren-year: holm.json unreadable ({}); the Holm guard uses the built-in circle", ex.toString());
            }
            if (out.isEmpty()) {
                // Built-in fallback when holm.json is missing, unreadable or empty.
                out.add(new Circle("the Holm", -4125, -1151, 320));
                out.add(new Circle("the meeting islet", -4296, -937, 51));
            }
            holm = out;
        }
        return holm;
    }

    /**
     * A point counts when its squared horizontal distance from any circle's centre is at most r
     * squared; y is ignored.
     */
    public static boolean onHolm(String dim, double x, double z) {
        if (!dim.equals("minecraft:overworld")) return false; // the Holm is an overworld place
        for (Circle c : holm()) {
            // Example with the built-in circle at -4125, -1151, r 320: x -3925, z -951 gives 200²
            // + 200² = 80000, within 102400, so true.
            if ((x - c.x) * (x - c.x) + (z - c.z) * (z - c.z) <= (double) c.r * c.r) return true;
        }
        return false;
    }

    // ────────────────────────────────────────────────────────────────────────
    // The day's quota (per character, by real-time day)
    // ────────────────────────────────────────────────────────────────────────

    static long today() {
        // Whole days since the Unix epoch in UTC, so every quota resets together at UTC midnight
        // whatever the server's time zone.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /**
     * Spend is stored per character as "day:count", and a count from any day but today reads as 0,
     * so no reset step is needed.
     */
    static int spent(YearData d, String character) {
        String v = d.teleports.get(character);
        if (v == null) return 0;
        String[] parts = v.split(":");
        // Example: today 20000 with "20000:1" gives 1; "19999:3" gives 0.
        return Long.parseLong(parts[0]) == today() ? Integer.parseInt(parts[1]) : 0;
    }

    /**
     * The first spend of a new day writes "today:1" over the stale count, since spent already
     * reads it as 0.
     */
    static void spend(YearData d, String character) {
        d.teleports.put(character, today() + ":" + (spent(d, character) + 1));
        d.m_77762_();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Bookkeeping: who is exempt from the next check
    // ────────────────────────────────────────────────────────────────────────

    /** Exempts the player's next move from the guard and forgets their last position. */
    public static void exempt(ServerPlayer p) {
        EXEMPT.add(p.m_20148_());
        // With LAST dropped, the next tick only records a position and the EXEMPT entry is
        // consumed on the tick after, so a move across those ticks is never judged.
        LAST.remove(p.m_20148_());
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) exempt(p); // respawning moves, never unsnap
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) exempt(p); // placement, not travel
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // A returning player starts with no comparison, and login exempts them as well.
        LAST.remove(e.getEntity().m_20148_());
    }

    /** /tp and friends never engage the anti-snap. */
    public static void onCommandTeleport(EntityTeleportEvent e) {
        // Only the TeleportCommand and SpreadPlayersCommand variants are exempted; other teleport
        // events are left to the tick guard.
        if (!(e instanceof EntityTeleportEvent.TeleportCommand) && !(e instanceof EntityTeleportEvent.SpreadPlayersCommand)) return;
        if (e.getEntity() instanceof ServerPlayer p) exempt(p);
    }

    // ────────────────────────────────────────────────────────────────────────
    // The guard
    // ────────────────────────────────────────────────────────────────────────

    public static void tick(MinecraftServer server) {
        // Returning here also keeps JUMP_BLOCKS from being read while the config is unloaded,
        // since on() reads false then.
        if (!YearConfig.on(YearConfig.TRAVEL)) return;
        long now = server.m_129921_();
        int jump = YearConfig.JUMP_BLOCKS.get();

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            String character = AurenApi.characterId(p);
            Seen was = LAST.get(p.m_20148_());
            Seen is = new Seen(dim, p.m_20182_(), character, now);
            // LAST is overwritten before any skip below, so every tick, skipped or not, becomes
            // the baseline for the next.
            LAST.put(p.m_20148_(), is);

            // Short-circuit order matters: EXEMPT.remove runs only when the earlier tests are
            // false, so an exemption is spent only on a tick that reaches it.
            if (was == null || p.m_20310_(2) || p.m_5833_() || EXEMPT.remove(p.m_20148_())) continue;
            if (character == null || !character.equals(was.character)) continue; // a brand-new identity moves nowhere

            // A dimension change always counts; otherwise the distance must exceed jump, so with
            // the default 48 a 50-block step is a move and exactly 48 is not.
            boolean moved = !dim.equals(was.dim) || was.pos.m_82554_(is.pos) > jump;
            // OURS is consumed by the first tick that reaches here, so this class's own teleport
            // uses up its flag and is neither counted nor undone, even when it is too short to count.
            boolean ours = OURS.remove(p.m_20148_());
            if (!moved || ours) continue;

            // The anti-snap: a move this mod did not make.
            YearData d = YearData.get(server);
            // A Holm point at either end, departure or arrival, forbids the move whatever quota is
            // left.
            boolean holmEnd = onHolm(was.dim, was.pos.f_82479_, was.pos.f_82481_) || onHolm(dim, is.pos.f_82479_, is.pos.f_82481_);
            // With perDay 1 the day's first foreign teleport finds 0 < 1 and is allowed; the
            // second finds 1 and is undone. perDay 0 undoes every one.
            if (!holmEnd && spent(d, character) < YearConfig.TELEPORTS_PER_DAY.get()) {
                spend(d, character);
                p.m_213846_(Component.m_237115_("auren_year.travel.spent").m_130940_(ChatFormatting.GRAY));
                continue; // allowed, and counted against the day's quota
            }

            // On or to the Holm, or quota spent: send them back where they were.
            ServerLevel back = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(was.dim)));
            if (back != null) {
                p.m_8999_(back, was.pos.f_82479_, was.pos.f_82480_, was.pos.f_82481_, p.m_146908_(), p.m_146909_());
                LAST.put(p.m_20148_(), new Seen(was.dim, was.pos, character, now)); // the world saw where we land
            }
            p.m_213846_(Component.m_237115_(holmEnd ? "auren_year.travel.holm" : "auren_year.travel.none_left")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** Sends the player to their own household's hearth, within the quota and off the Holm. */
    public static int home(ServerPlayer p) {
        String character = AurenApi.characterId(p);
        if (!YearConfig.on(YearConfig.TRAVEL) || character == null) return 0;
        YearData d = YearData.get(p.f_8924_);
        YearData.Claim home = null;
        // Home is the first claim that claimsOf yields, so with several households the choice
        // follows that iteration order.
        for (YearData.Claim c : d.claimsOf(character)) {
            home = c;
            break;
        }
        // Each refusal returns before spend, so only a completed trip costs a teleport.
        if (home == null) {
            p.m_213846_(Component.m_237115_("auren_year.travel.no_home").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        if (onHolm(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20185_(), p.m_20189_())) {
            p.m_213846_(Component.m_237115_("auren_year.travel.holm").m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (spent(d, character) >= YearConfig.TELEPORTS_PER_DAY.get()) {
            p.m_213846_(Component.m_237115_("auren_year.travel.none_left").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // A hearth in a dimension with no loaded level gives 0 silently, before anything is spent.
        ServerLevel level = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(home.dim)));
        if (level == null) return 0;
        spend(d, character);
        // Marked before the teleport so the next tick takes the jump as this class's own and does
        // not charge it a second time.
        OURS.add(p.m_20148_());
        // Lands on the block from m_7494_() of the hearth, centred with +0.5 on x and z.
        BlockPos to = home.hearth.m_7494_();
        p.m_8999_(level, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        p.m_213846_(Component.m_237115_("auren_year.travel.home").m_130940_(ChatFormatting.DARK_GREEN));
        return 1;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Ferries: timetabled crossings. A ferryman is an entity tagged
    // auren_ferryman_<routeId>; boarding is right-clicking one; the boat
    // leaves on the route's schedule (epoch-aligned, so every restart agrees).
    // ────────────────────────────────────────────────────────────────────────

    public record Dock(String dim, double x, double y, double z) {}

    public record Route(String id, String name, Dock from, Dock to, int everyMinutes, int sailMinutes) {}

    /**
     * Replaced as a whole only on a successful load, so a failed reload keeps the previous routes.
     */
    private static List<Route> routes = List.of();
    /**
     * One booking per player; a later boarding replaces it.
     */
    private static final Map<UUID, String> BOARDED = new HashMap<>();
    private static final Map<UUID, Long> ARRIVE = new HashMap<>(); // server tick of arrival
    /**
     * Destination dock per sailing player, removed together with its ARRIVE entry.
     */
    private static final Map<UUID, Dock> LAND = new HashMap<>();

    /**
     * Writes an empty template on first run, then parses every route; returns an empty string on
     * success or the exception text on failure, which is also logged.
     */
    public static String loadFerries() {
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("auren-year").resolve("ferries.json");
            Files.createDirectories(f.getParent());
            if (!Files.exists(f)) {
                Files.writeString(f, """
                        {
                          "_": "Ferries (gameplan D6). Each route: two docks, a departure every N real minutes from the from-dock, a sailing time in real minutes. A ferryman is any entity tagged auren_ferryman_<id> (Easy NPC works).",
                          "routes": []
                        }
                        """);
            }
            List<Route> out = new ArrayList<>();
            JsonObject o = new Gson().fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : o.getAsJsonArray("routes")) {
                JsonObject r = e.getAsJsonObject();
                // everyMinutes is clamped to at least 1, which the modulo in boarding and
                // departure depends on, and sailMinutes to at least 0.
                out.add(new Route(r.get("id").getAsString(), r.get("name").getAsString(), dock(r.getAsJsonObject("from")),
                        dock(r.getAsJsonObject("to")), Math.max(1, r.get("everyMinutes").getAsInt()), Math.max(0, r.get("sailMinutes").getAsInt())));
            }
            routes = out;
            return "";
        } catch (Exception ex) {
            AurenYear.LOG.error("auren-year: ferries.json refused: {}", ex.toString());
            return ex.toString();
        }
    }

    /**
     * A dock with no dim is placed in the overworld; x, y and z are required.
     */
    private static Dock dock(JsonObject o) {
        return new Dock(o.has("dim") ? o.get("dim").getAsString() : "minecraft:overworld",
                o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
    }

    /**
     * The first route whose ferryman tag the target carries wins, and cancelling the event stops
     * the entity's own interaction.
     */
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !YearConfig.on(YearConfig.FERRIES)) return;
        Entity t = e.getTarget();
        for (Route r : routes) {
            if (t.m_19880_().contains("auren_ferryman_" + r.id)) {
                BOARDED.put(p.m_20148_(), r.id);
                long minute = System.currentTimeMillis() / 60_000L;
                // Minute 1000 on a 15-minute route gives 1000 % 15 = 10, so 5 to wait; on an exact
                // departure minute it shows the full 15.
                long next = r.everyMinutes - (minute % r.everyMinutes);
                p.m_213846_(Component.m_237110_("auren_year.ferry.boarded", r.name, next, r.sailMinutes)
                        .m_130940_(ChatFormatting.DARK_AQUA));
                e.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Starts at 0, so the first call always counts as a new minute.
     */
    private static long lastMinute;

    public static void ferryTick(MinecraftServer server) {
        if (!YearConfig.on(YearConfig.FERRIES)) return;
        long minute = System.currentTimeMillis() / 60_000L;
        // Departures fire once per minute change, not on every tick within that minute.
        boolean newMinute = minute != lastMinute;
        lastMinute = minute;
        for (Route r : routes) {
            // Depart on the epoch-aligned schedule, so restarts keep the same minutes.
            if (newMinute && minute % r.everyMinutes == 0) {
                // Iterates a copy so bookings can be removed from BOARDED mid-loop.
                for (var boarding : new ArrayList<>(BOARDED.entrySet())) {
                    if (!boarding.getValue().equals(r.id)) continue;
                    ServerPlayer p = server.m_6846_().m_11259_(boarding.getKey());
                    // The booking is spent at departure whether the player is offline, far from
                    // the dock or aboard.
                    BOARDED.remove(boarding.getKey());
                    if (p == null) continue;
                    // A boarder more than 16 blocks from the from-dock misses the boat and must
                    // book again.
                    if (!p.m_9236_().m_46472_().m_135782_().toString().equals(r.from.dim)
                            || p.m_20182_().m_82554_(new Vec3(r.from.x, r.from.y, r.from.z)) > 16) {
                        p.m_213846_(Component.m_237110_("auren_year.ferry.missed", r.name).m_130940_(ChatFormatting.GRAY));
                        continue;
                    }
                    // At 20 ticks a second, 3 sailing minutes add 3 × 60 × 20 = 3600 ticks, so the
                    // crossing runs on server ticks while departures follow the wall clock.
                    ARRIVE.put(p.m_20148_(), server.m_129921_() + r.sailMinutes * 60L * 20L);
                    LAND.put(p.m_20148_(), r.to);
                    p.m_213846_(Component.m_237110_("auren_year.ferry.sailed", r.name).m_130940_(ChatFormatting.DARK_AQUA));
                }
            }
        }
        long now = server.m_129921_();
        for (var arrival : new ArrayList<>(ARRIVE.entrySet())) {
            if (arrival.getValue() > now) continue;
            ARRIVE.remove(arrival.getKey());
            Dock to = LAND.remove(arrival.getKey());
            ServerPlayer p = server.m_6846_().m_11259_(arrival.getKey());
            // A player offline at landing time loses the voyage, as both entries are already
            // removed.
            if (p == null || to == null) continue;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(to.dim)));
            if (level == null) continue;
            // Marked first so the guard neither charges nor undoes the landing.
            OURS.add(p.m_20148_());
            p.m_8999_(level, to.x, to.y, to.z, p.m_146908_(), p.m_146909_());
            p.m_213846_(Component.m_237115_("auren_year.ferry.landed").m_130940_(ChatFormatting.DARK_AQUA));
        }
    }
}
