/*
 * Runs the in-world side of wars, using a battle list that the web keeps current through the HTTP
 * bridge. tick staggers three jobs. poll rebuilds BATTLES from the web and ends any fight no
 * longer listed. second engages each fight in its time window, keeps its levies and guard up, and
 * sends one round report per minute. The event handlers limit player attacks inside a site and
 * record falls, which report then sends. transfers passes queued chunk cessions to FtbTransfer and
 * reports each outcome. All HTTP answers are handled back on the server thread, so BATTLES, the
 * flags and each Battle change only there.
 */
package xyz.fennerix.auren.war;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * Live wars, inside the world.
 *
 * <p>The web decides which battles are fought, who fights on which side and how each round is
 * scored; everything goes through the bridge. What lives in the world is the fight itself: the
 * site, the banner, the levies and the rules of engagement.</p>
 *
 * <p>This whole module is inert unless {@link WarPresence} is live.</p>
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class Battles {
    private Battles() {}

    /** One side of a live fight, as the muster remembers it. */
    static final class Side {
        /**
         * The town names and levy counts are whatever the web last sent, either from poll or from
         * a round answer. fallenNpcs counts only the levies killed since the last round the web
         * accepted.
         */
        String town = "";
        int levies;
        int fallenNpcs;
    }

    /** One live fight on the muster. */
    static final class Battle {
        /**
         * cx and cz are chunk coordinates at the centre of the site. starts and ends are Unix
         * seconds, compared with the wall clock divided by 1000.
         */
        String id;
        int cx;
        int cz;
        long starts;
        long ends;
        boolean live;
        /** The last round the server recorded; ours are counted from here. */
        int reportedMinute;
        final Side attacker = new Side();
        final Side defender = new Side();
        /**
         * Maps a character id to "attacker" or "defender". Each poll replaces this and wounded
         * with new immutable copies, never editing them in place.
         */
        Map<String, String> fighters = Map.of();
        Set<String> wounded = Set.of();
        /**
         * Players who fell in the site, each as an "mc" UUID and a "character" id. Entries stay
         * here until a round that carried them is accepted.
         */
        final List<Map<String, String>> fallen = new ArrayList<>();

        /**
         * banner is set once, when the fight engages. engaged never goes back to false; the Battle
         * is dropped from BATTLES instead. inFlight keeps round reports to one at a time.
         */
        BlockPos banner;
        boolean engaged;
        boolean inFlight;

        Side side(String name) {
            // Any name other than "attacker" selects the defender, so an unknown label is counted
            // for the defence.
            return name.equals("attacker") ? attacker : defender;
        }

        boolean inSite(BlockPos p) {
            // The site is the 3x3 block of chunks centred on (cx, cz), 48 by 48 blocks at any
            // height. For example, with cx=2 it covers x from 16 up to 63, and 64 is outside.
            return p.m_123341_() >= (cx - 1) * 16 && p.m_123341_() < (cx + 2) * 16
                    && p.m_123343_() >= (cz - 1) * 16 && p.m_123343_() < (cz + 2) * 16;
        }
    }

    /** battle id -> the fight, as the web last said it. */
    private static final Map<String, Battle> BATTLES = new HashMap<>();

    /**
     * Each flag stays set while its request is out, so a slow web never gets a second copy of the
     * same request.
     */
    private static boolean polling;
    private static boolean transferring;

    /**
     * Clears the local record only and touches nothing in the world.
     */
    public static void reset() {
        BATTLES.clear();
        polling = false;
        transferring = false;
    }

    // ---------------------------------------------------------------------- the combatant

    private static String character(Player player) {
        // A player with no active character gets "", and sideOf then looks up that empty id.
        return AurenServer.activeCharacterId(player.m_20148_()).orElse("");
    }

    /** Which side of this battle the player fights on; "" when they are not named on it. */
    static String sideOf(String battle, Player player) {
        Battle b = BATTLES.get(battle);
        if (b == null) return "";
        var character = character(player);
        // The wounded check runs before the roster lookup. A wounded fighter therefore counts as
        // unnamed everywhere: they cannot trade blows, the guard ushers them out, and they add
        // nothing to the banner count or the report.
        if (b.wounded.contains(character)) return "";
        return b.fighters.getOrDefault(character, "");
    }

    /** Whether the player is named on the other side of this soldier's battle and stands in its site. */
    static boolean enemyOf(Soldier soldier, Player player) {
        Battle b = BATTLES.get(soldier.battle);
        if (b == null || !b.inSite(player.m_20183_())) return false;
        // The site and mode checks come before the side lookup, so a levy ignores named enemies
        // who are outside the site or not in survival or adventure mode.
        if (player.m_7500_() || player.m_5833_()) return false; // creative and spectators do not fight
        var side = sideOf(soldier.battle, player);
        return !side.isEmpty() && !side.equals(soldier.side);
    }

    /** A levy fell: counted until the next round is recorded. */
    static void npcFell(String battle, String side) {
        Battle b = BATTLES.get(battle);
        // An unknown battle id or an empty side is dropped, and the fall is not counted.
        if (b != null && !side.isEmpty()) b.side(side).fallenNpcs++;
    }

    private static Battle siteAt(ServerPlayer player) {
        // Only fights inside their time window count here, and only for players in the overworld.
        // If sites overlap, the first match in the map's iteration order wins.
        long now = System.currentTimeMillis() / 1000;
        for (Battle b : BATTLES.values()) {
            if (now >= b.starts && now < b.ends
                    && player.m_9236_().m_46472_() == Level.f_46428_   // the muster is overworld
                    && b.inSite(player.m_20183_())) return b;
        }
        return null;
    }

    // ---------------------------------------------------------------------- the tick

    public static void tick(MinecraftServer server) {
        if (!WarPresence.LIVE.get()) return;
        // The three remainders never fall on the same tick: 29 mod 20 is 9 and 41 mod 20 is 1,
        // neither of which is 3, and 41 mod 200 is not 29. So at most one of the three jobs runs
        // on any tick.
        int t = server.m_129921_();
        if (t % 200 == 29) poll(server);    // the muster, every ten seconds
        if (t % 20 == 3) second(server);    // banner, levies, the guard of the site
        if (t % 600 == 41) transfers(server); // the ceding of chunks, every half minute
    }

    /** Asks the web what is being fought and applies what it says. */
    private static void poll(MinecraftServer server) {
        if (polling) return;
        polling = true;
        AurenHttp.post("/api/mc/battles/live", Map.of("action", "battles"))
                .whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
                    // The flag is cleared before the answer is checked, so a failed or malformed
                    // answer still lets the next poll go out. On failure nothing is ended and the
                    // old muster stands.
                    polling = false;
                    if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null
                            || !ok.body().has("battles")) return;
                    Set<String> seen = new HashSet<>();
                    for (JsonElement element : ok.body().getAsJsonArray("battles")) {
                        JsonObject json = element.getAsJsonObject();
                        String id = json.get("id").getAsString();
                        seen.add(id);
                        Battle b = BATTLES.computeIfAbsent(id, k -> new Battle());
                        b.id = id;
                        b.cx = json.get("cx").getAsInt();
                        b.cz = json.get("cz").getAsInt();
                        b.starts = json.get("starts").getAsLong();
                        b.ends = json.get("ends").getAsLong();
                        b.live = json.get("live").getAsBoolean();
                        // A round the server has already settled is never ours to score.
                        if (b.reportedMinute == 0) b.reportedMinute = json.get("minute").getAsInt() - 1;
                        for (String name : List.of("attacker", "defender")) {
                            JsonObject side = json.getAsJsonObject(name);
                            b.side(name).town = side.get("town").getAsString();
                            // Levies come from the web, but fallenNpcs is left alone, so levies
                            // killed since the last accepted round are still taken off the muster.
                            b.side(name).levies = side.get("levies").getAsInt();
                        }
                        Map<String, String> fighters = new HashMap<>();
                        json.getAsJsonObject("fighters").entrySet()
                                .forEach(e -> fighters.put(e.getKey(), e.getValue().getAsString()));
                        b.fighters = Map.copyOf(fighters);
                        Set<String> wounded = new HashSet<>();
                        json.getAsJsonArray("wounded").forEach(e -> wounded.add(e.getAsString()));
                        b.wounded = Set.copyOf(wounded);
                    }
                    // A fight the web no longer lists has ended or been lifted: clear the muster
                    // for it, and stand the rules down.
                    for (String gone : new ArrayList<>(BATTLES.keySet())) {
                        if (!seen.contains(gone)) end(server, BATTLES.get(gone), null);
                    }
                }));
    }

    private static void second(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        long now = System.currentTimeMillis() / 1000;
        for (Battle b : new ArrayList<>(BATTLES.values())) {
            if (now < b.starts || now >= b.ends) continue;
            // The centre block of chunk (cx, cz). Its y of 0 serves only for the load check and as
            // the column for the heightmap lookup.
            BlockPos centre = new BlockPos(b.cx * 16 + 8, 0, b.cz * 16 + 8);
            boolean loaded = level.m_46805_(centre);
            // The fight opens once one of the named is online and the site is loaded.
            boolean fighterOnline = server.m_6846_().m_11314_().stream()
                    .anyMatch(p -> !sideOf(b.id, p).isEmpty());
            // Engagement happens once. The banner goes on the surface at the centre of the site,
            // and the announcement reaches fighters and anyone already in the site.
            if (!b.engaged && fighterOnline && loaded) {
                b.engaged = true;
                b.banner = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
                level.m_46597_(b.banner, Blocks.f_50414_.m_49966_());
                announce(server, b, "The battle between " + b.attacker.town + " and " + b.defender.town
                        + " has begun. Hold the banner.");
            }
            if (b.engaged && loaded) {
                muster(level, b);
                guard(server, b);
            }
            // A round a minute, while the fight is engaged or live, one request at a time.
            int minute = (int) ((now - b.starts) / 60) + 1; // rounds count from one
            // A fight the web calls live still reports rounds even before it engages here, so the
            // web hears from this server when no named fighter is on.
            if ((b.engaged || b.live) && minute - 1 > b.reportedMinute && !b.inFlight) {
                report(server, level, b, minute - 1); // report the last full minute
            }
        }
    }

    /** The levies of one side still standing in the site. */
    private static List<Soldier> soldiers(ServerLevel level, Battle b, String side) {
        // The box spans the site's full build height, matching inSite, so only levies inside the
        // site count as standing.
        AABB box = new AABB((b.cx - 1) * 16, level.m_141937_(), (b.cz - 1) * 16,
                (b.cx + 2) * 16, level.m_151558_(), (b.cz + 2) * 16);
        return level.m_6443_(Soldier.class, box,
                s -> s.m_6084_() && s.battle.equals(b.id) && s.side.equals(side));
    }

    /** Keeps the levies in the site matching the roster: spawns what is missing, removes the surplus. */
    private static void muster(ServerLevel level, Battle b) {
        for (String side : List.of("attacker", "defender")) {
            List<Soldier> standing = soldiers(level, b, side);
            // The side's levies, less those fallen, capped at twelve.
            int wanted = Math.min(12,
                    Math.max(0, b.side(side).levies - b.side(side).fallenNpcs));
            // Levies are removed from index wanted upward, which leaves the first ones found in
            // place.
            for (int i = wanted; i < standing.size(); i++) standing.get(i).m_146870_();
            for (int i = standing.size(); i < wanted; i++) {
                Soldier s = AurenMod.SOLDIER.get().m_20615_(level);
                // A failed spawn returns from the whole method, so no levies are spawned for the
                // rest of this second.
                if (s == null) return;
                s.battle = b.id;
                s.side = side;
                // Attackers line up 3 blocks inside the west edge of the site and defenders 4
                // blocks inside the east edge. They spread along z over rows 2 to 13 of the centre
                // chunk, one row per levy, since wanted is at most 12.
                int x = side.equals("attacker") ? (b.cx - 1) * 16 + 3 : (b.cx + 2) * 16 - 4;
                int z = b.cz * 16 + 2 + (i % 12);
                BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, 0, z));
                s.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                        side.equals("attacker") ? -90 : 90, 0);
                s.m_21446_(b.banner, 22);
                // One coat per side: the attacker red, the defender blue.
                ItemStack coat = new ItemStack(Items.f_42408_);
                ((DyeableLeatherItem) Items.f_42408_).m_41115_(coat,
                        side.equals("attacker") ? 0xB02E26 : 0x3C44AA);
                s.m_8061_(EquipmentSlot.CHEST, coat);
                s.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                s.m_21409_(EquipmentSlot.CHEST, 0f);    // never dropped
                s.m_21409_(EquipmentSlot.MAINHAND, 0f);
                // Each levy is named after its town.
                s.m_6593_(Component.m_237113_(side.equals("attacker") ? b.attacker.town : b.defender.town));
                s.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
                level.m_7967_(s);
            }
        }
    }

    /** Ushers everyone not named on the fight out of the site, the wounded included; staff excepted. */
    private static void guard(MinecraftServer server, Battle b) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players in creative or spectator mode, players passing the level-2 permission check,
            // and anyone outside the site (the site is in the overworld) are left alone.
            if (p.m_7500_() || p.m_5833_() || p.m_20310_(2) || p.m_9236_().m_46472_() != Level.f_46428_
                    || !b.inSite(p.m_20183_())) continue;
            if (!sideOf(b.id, p).isEmpty()) continue; // the named may be on the field
            boolean wounded = b.wounded.contains(character(p));
            BlockPos out = p.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos((b.cx - 1) * 16 - 3, 0, p.m_146907_()));
            p.m_6021_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
            p.m_213846_(Component.m_237113_(wounded
                    ? "You are wounded and out of this war. You cannot take the field."
                    : "A battle is being fought here between " + b.attacker.town + " and " + b.defender.town + "."));
        }
    }

    /** A 0-1 read of kit: armour worn and attack damage. */
    private static double arms(ServerPlayer p) {
        // Armour is measured out of 20 and attack damage out of 8, and each is capped at 1.
        // Example: armour 10 and damage 6 give 0.5*0.6 + 0.75*0.4 = 0.6.
        double armour = Math.min(1.0, p.m_21230_() / 20.0);
        double weapon = Math.min(1.0, p.m_21133_(Attributes.f_22281_) / 8.0);
        return Math.round((armour * 0.6 + weapon * 0.4) * 100.0) / 100.0;
    }

    private static void report(MinecraftServer server, ServerLevel level, Battle b, int minute) {
        // A HashMap is used because "banner" may be null, and Map.of rejects null values.
        Map<String, Object> report = new HashMap<>();
        int nearA = 0, nearD = 0;
        for (String side : List.of("attacker", "defender")) {
            List<Double> gear = new ArrayList<>();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // Only named, unwounded fighters standing in the site add a gear score, one entry
                // per player.
                if (p.m_9236_().m_46472_() == Level.f_46428_ && b.inSite(p.m_20183_())
                        && sideOf(b.id, p).equals(side)) gear.add(arms(p));
            }
            report.put(side, Map.of("fallen_npcs", b.side(side).fallenNpcs, "arms", gear));
        }
        if (b.banner != null && b.engaged) {
            // The ring is the banner block grown by 4 on every side, a 9x9x9 box. Both living
            // levies and named players inside it are counted.
            AABB ring = new AABB(b.banner).m_82400_(4);
            for (Soldier s : level.m_6443_(Soldier.class, ring,
                    s -> s.m_6084_() && s.battle.equals(b.id))) {
                if (s.side.equals("attacker")) nearA++; else nearD++;
            }
            for (ServerPlayer p : level.m_45976_(ServerPlayer.class, ring)) {
                String side = sideOf(b.id, p);
                if (side.equals("attacker")) nearA++;
                else if (side.equals("defender")) nearD++;
            }
        }
        // The side with more bodies at the banner holds it. A tie, including zero on both sides,
        // sends null.
        report.put("banner", nearA > nearD ? "attacker" : nearD > nearA ? "defender" : null);
        report.put("fallen", new ArrayList<>(b.fallen));
        List<Map<String, String>> present = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_() == Level.f_46428_ && b.inSite(p.m_20183_())
                    && !sideOf(b.id, p).isEmpty()) {
                present.add(Map.of("mc", p.m_20148_().toString(), "character", character(p)));
            }
        }
        report.put("present", present);

        // What this round counted, forgotten once the answer lands.
        int fallenA = b.attacker.fallenNpcs, fallenD = b.defender.fallenNpcs;
        int fallenPlayers = b.fallen.size();
        b.inFlight = true;
        Map<String, Object> body = new HashMap<>();
        body.put("action", "round");
        body.put("battle", b.id);
        body.put("minute", minute);
        body.put("report", report);
        AurenHttp.post("/api/mc/battles/live", body)
                .whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
                    b.inFlight = false;
                    if (result instanceof ApiResult.Ok<JsonObject> ok && ok.body() != null) {
                        b.reportedMinute = minute;
                        b.attacker.fallenNpcs -= fallenA;
                        b.defender.fallenNpcs -= fallenD;
                        // Falls are only ever added to the end of the list, so the first
                        // fallenPlayers entries are exactly the ones this round carried.
                        b.fallen.subList(0, Math.min(fallenPlayers, b.fallen.size())).clear();
                        var r = ok.body();
                        if (r.has("attacker_levies")) b.attacker.levies = r.get("attacker_levies").getAsInt();
                        if (r.has("defender_levies")) b.defender.levies = r.get("defender_levies").getAsInt();
                        // When the web declares the fight over, the battle is ended at once
                        // instead of waiting for it to drop off the next poll.
                        if (r.has("over") && r.get("over").getAsBoolean()) {
                            end(server, b, r.get("winner").isJsonNull() ? null : r.get("winner").getAsString());
                        }
                    } else if (result instanceof ApiResult.Refused<?> no
                            && no.reason() != null && no.reason().contains("not current")) {
                        // The round is marked done without subtracting anything, so its counts go
                        // into the next round that is sent.
                        b.reportedMinute = minute; // the server has moved past this round
                    } else {
                        // Otherwise leave reportedMinute and retry next second.
                        AurenMod.LOG.warn("Auren war: round {} of battle {} not recorded yet ({})",
                                minute, b.id, result);
                    }
                }));
    }

    /** A fight is over or has been lifted: clear the muster, stand the rules down. */
    private static void end(MinecraftServer server, Battle b, String winnerTown) {
        if (b == null) return;
        // The battle is removed first, so polls and ticks stop seeing it even while its levies are
        // being cleared.
        BATTLES.remove(b.id);
        ServerLevel level = server.m_129783_();
        for (String side : List.of("attacker", "defender")) {
            soldiers(level, b, side).forEach(Entity::m_146870_);
        }
        // The block is cleared only if it is still the type that was placed, so a block built in
        // its spot later is left alone.
        if (b.banner != null && level.m_8055_(b.banner).m_60713_(Blocks.f_50414_)) {
            level.m_7471_(b.banner, false);
        }
        // A fight that never engaged ended quietly, because nobody was told it had begun.
        if (b.engaged) {
            announce(server, b, "The battle between " + b.attacker.town + " and " + b.defender.town + " is over.");
        }
    }

    private static void announce(MinecraftServer server, Battle b, String line) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Named fighters hear the line anywhere, wounded fighters included, and so does anyone
            // standing in the site.
            if (b.fighters.containsKey(character(p)) || b.inSite(p.m_20183_())) {
                p.m_213846_(Component.m_237113_(line));
            }
        }
    }

    // ---------------------------------------------------------------------- the rules

    /** Inside a battle site, a player may strike another player only when both are named on opposite sides. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attack(AttackEntityEvent event) {
        // The lowest priority with receiveCanceled lets this handler decide last. Its setCanceled
        // therefore overrides other handlers both ways, and it can allow a hit that another
        // handler blocked.
        if (!WarPresence.LIVE.get() || !(event.getEntity() instanceof ServerPlayer attacker)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        Battle b = siteAt(attacker);
        if (b == null) return;
        // The attacker's site must be live at this moment, and the target must stand in the same
        // site. A hit across the site edge is left to other handlers.
        if (!b.inSite(target.m_20183_())) return;
        String attackerSide = sideOf(b.id, attacker);
        String targetSide = sideOf(b.id, target);
        // A hit is blocked if either player is unnamed or wounded, or if both are on the same
        // side.
        event.setCanceled(attackerSide.isEmpty() || targetSide.isEmpty() || attackerSide.equals(targetSide));
    }

    /** Death in a named fight is recorded as a fall and wounds the fighter out of the war. */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!WarPresence.LIVE.get() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Battle b = siteAt(player);
        // Unnamed and wounded players are not recorded. The fall goes to the web with the next
        // round, and this server treats the fighter as wounded only once a later poll lists them.
        if (b == null || sideOf(b.id, player).isEmpty()) return;
        b.fallen.add(Map.of("mc", player.m_20148_().toString(), "character", character(player)));
        player.m_213846_(Component.m_237113_("You fall wounded. You are out of this war for three days."));
    }

    // ---------------------------------------------------------------------- the ceding

    private static void transfers(MinecraftServer server) {
        // Without the chunk-claim mod loaded, transfers are never asked for, so jobs stay queued
        // on the web.
        if (transferring || !ModList.get().isLoaded("ftbchunks")) return;
        transferring = true;
        AurenHttp.post("/api/mc/battles/live", Map.of("action", "transfers"))
                .whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
                    transferring = false;
                    if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null) return;
                    for (JsonElement element : ok.body().getAsJsonArray("transfers")) {
                        JsonObject job = element.getAsJsonObject();
                        String note;
                        boolean done;
                        try {
                            note = FtbTransfer.transfer(server, job);
                            // Any note beginning "Transferred", including an already held chunk,
                            // reports done. Every other note reports the job as not done.
                            done = note.startsWith("Transferred");
                        } catch (Exception e) {
                            note = "FTB refused: " + e.getMessage();
                            done = false;
                        }
                        // "Waiting" notes are not reported back, so the web keeps the job and
                        // offers it again in half a minute.
                        if (note.startsWith("Waiting")) continue; // retried on a later pass
                        // The result of this report is not checked. A lost report leaves the job
                        // on the web to be offered again.
                        AurenHttp.post("/api/mc/battles/live",
                                Map.of("action", "transferred", "id", job.get("id").getAsString(),
                                        "done", done, "note", note));
                    }
                }));
    }
}
