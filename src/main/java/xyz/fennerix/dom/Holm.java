/*
 * Holds the Holm's combat rules, its duels and the staff's building tools as static state with no
 * instances. tick pulls the war list from Law every 1200 ticks into the FIGHTER_* maps and drops
 * expired duels; lawful, onPlace and the duel commands all read that shared state. A duel runs
 * challenge, then accept, which sets a peg midway between the pair and keeps a Duel until
 * firstBlood, yield or its ten minutes end it. onPlace records war members' blocks on the Holm
 * in a ledger file that clear later reads and turns back to air.
 */
package xyz.fennerix.dom;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.BlockEvent;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;

/**
 * The Holm: the war-state cache, duels, the islet build and the war camps. The one hook other
 * code asks about damage here is lawful().
 */
public final class Holm {
    private Holm() {}

    // ── war-state cache: character_id -> house, from the Law "holm" call ─────────────────
    private static final Map<String, String> FIGHTER_HOUSE = new HashMap<>();
    /**
     * Written on every refresh, but not read by the code here.
     */
    private static final Map<String, String[]> WAR_SIDES = new HashMap<>(); // war id -> [a,b]
    /**
     * Each character maps to one war; if the payload lists a character under two wars, the later
     * entry in the array wins, because put overwrites.
     */
    private static final Map<String, String> FIGHTER_WAR = new HashMap<>(); // character -> war
    /**
     * Counts only the ticks on which the HOLM switch is on, so the refresh timing pauses while the
     * Holm is off.
     */
    private static int tick;

    static void refresh(MinecraftServer server) {
        // Law's I/O thread only does the call; completion is hopped onto the server thread
        // before it touches the FIGHTER_* maps, which onPlace reads on the server tick.
        // A failed result keeps the stale maps.
        Law.call("holm", Map.of()).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            // The three maps are cleared only after a successful body with "wars", and then
            // rebuilt in full. A war that has ended therefore drops out on the next refresh.
            if (result instanceof ApiResult.Ok<JsonObject> ok && ok.body().has("wars")) {
                FIGHTER_HOUSE.clear();
                WAR_SIDES.clear();
                FIGHTER_WAR.clear();
                for (var e : ok.body().getAsJsonArray("wars")) {
                    var w = e.getAsJsonObject();
                    var id = w.get("id").getAsString();
                    WAR_SIDES.put(id, new String[] {
                        w.get("side_a").getAsString(), w.get("side_b").getAsString()
                    });
                    for (var f : w.getAsJsonArray("fighters")) {
                        var fo = f.getAsJsonObject();
                        FIGHTER_HOUSE.put(
                                fo.get("character_id").getAsString(),
                                fo.get("house_id").getAsString());
                        FIGHTER_WAR.put(fo.get("character_id").getAsString(), id);
                    }
                }
            }
        }));
    }

    public static void tick(MinecraftServer server) {
        if (!DomConfig.on(DomConfig.HOLM)) return;
        // The pre-increment makes the first counted tick 1, and 1 % 1200 == 1, so the first
        // refresh comes at once. The next ones come at ticks 1201, 2401 and so on.
        if (++tick % 1200 == 1) refresh(server); // once a minute after the first
        long now = System.currentTimeMillis();
        // Expiry is wall-clock based, using the until value set in accept, so it does not depend
        // on the tick rate.
        DUELS.removeIf(d -> d.until < now);
    }

    /**
     * Damage on the Holm is lawful when the two are in a duel together near its peg, or when both
     * fight in one war from different houses.
     */
    static boolean lawful(ServerPlayer attacker, ServerPlayer victim) {
        // A duel pair passes even if neither has a character id or a war.
        if (inDuel(attacker, victim)) return true;
        var a = AurenApi.characterId(attacker);
        var v = AurenApi.characterId(victim);
        // If either player has no character id, the war rule cannot apply and the method falls
        // through to false.
        if (a != null && v != null) {
            var wa = FIGHTER_WAR.get(a);
            var wv = FIGHTER_WAR.get(v);
            // one war, opposing houses — a same-house pair is never lawful through this line.
            return wa != null && wa.equals(wv) && !FIGHTER_HOUSE.get(a).equals(FIGHTER_HOUSE.get(v));
        }
        return false;
    }

    // ── duel ring ─────────────────────────────────────────────────────────────────────────
    record Duel(UUID a, UUID b, BlockPos peg, long until, boolean champions) {}

    /**
     * Each challengee holds one pending challenge; a second challenge overwrites the first
     * challenger.
     */
    private static final Map<UUID, UUID> CHALLENGES = new HashMap<>(); // challengee -> challenger
    /**
     * Kept in step with CHALLENGES under the same key; accept removes both together.
     */
    private static final Map<UUID, Boolean> CHALLENGE_CHAMPIONS = new HashMap<>(); // challengee -> champions duel
    /**
     * A plain list searched linearly. A pair can appear more than once if accept runs again for
     * them.
     */
    private static final List<Duel> DUELS = new ArrayList<>();

    /**
     * The order of the two players does not matter. Both must also still be within 13 of the peg
     * by m_123331_, so stepping away from the ring makes hits unlawful without ending the duel.
     */
    static boolean inDuel(ServerPlayer x, ServerPlayer y) {
        for (var d : DUELS) {
            var pair = (d.a.equals(x.m_20148_()) && d.b.equals(y.m_20148_()))
                    || (d.a.equals(y.m_20148_()) && d.b.equals(x.m_20148_()));
            if (pair && x.m_20183_().m_123331_(d.peg) <= 13 && y.m_20183_().m_123331_(d.peg) <= 13) return true;
        }
        return false;
    }

    static void firstBlood(ServerPlayer winner, ServerPlayer loser) {
        // Ends every duel between the pair in either order, wherever they stand, then announces it
        // to all players.
        DUELS.removeIf(d -> (d.a.equals(winner.m_20148_()) && d.b.equals(loser.m_20148_()))
                || (d.a.equals(loser.m_20148_()) && d.b.equals(winner.m_20148_())));
        winner.f_8924_.m_6846_()
                .m_240416_(
                        Component.m_237110_("auren_dom.holm.first_blood", winner.m_5446_(), loser.m_5446_())
                                .m_130940_(ChatFormatting.GOLD),
                        false);
    }

    static void breach(ServerPlayer attacker, ServerPlayer victim) {
        // With CRIMES off, nothing is reported or announced.
        if (!DomConfig.on(DomConfig.CRIMES)) return;
        var b = Law.who(attacker);
        b.put("victim_id", AurenApi.characterId(victim));
        // Fire-and-forget: the returned result is not awaited or checked.
        Law.call("breach", b);
        attacker.f_8924_.m_6846_()
                .m_240416_(
                        Component.m_237110_("auren_dom.holm.breach", attacker.m_5446_())
                                .m_130940_(ChatFormatting.DARK_RED),
                        false);
    }

    // ── /holm duel · accept · yield ──────────────────────────────────────────────────────

    static int challenge(ServerPlayer from, ServerPlayer to, boolean champions) {
        var dim = from.m_9236_().m_46472_().m_135782_().toString();
        // Only the challenger's own position is checked; the challengee may be anywhere when
        // challenged.
        if (!DomConfig.on(DomConfig.HOLM) || !Places.onHolm(dim, from.m_20185_(), from.m_20189_())) {
            from.m_213846_(Component.m_237115_("auren_dom.holm.only_there").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        CHALLENGES.put(to.m_20148_(), from.m_20148_());
        CHALLENGE_CHAMPIONS.put(to.m_20148_(), champions);
        to.m_213846_(Component.m_237110_(champions ? "auren_dom.holm.champions_challenged" : "auren_dom.holm.challenged", from.m_5446_())
                .m_130940_(ChatFormatting.GOLD));
        from.m_213846_(Component.m_237110_("auren_dom.holm.challenge_sent", to.m_5446_())
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    static int accept(ServerPlayer to) {
        var from = CHALLENGES.remove(to.m_20148_());
        // Both entries are removed before the challenger is looked up. A challenge whose
        // challenger has logged off is still used up, and accept returns 0.
        var champions = Boolean.TRUE.equals(CHALLENGE_CHAMPIONS.remove(to.m_20148_())); // single-use
        var f = from == null ? null : to.f_8924_.m_6846_().m_11259_(from);
        if (f == null) return 0;
        // The peg is the integer midpoint at the challenger's height. Example: challenger x=10 and
        // challengee x=20 give (20-10)/2 = 5, so the peg is at x=15. Integer division truncates
        // toward zero, so a gap of -5 moves it by -2.
        var peg = f.m_20183_().m_7918_((to.m_20183_().m_123341_() - f.m_20183_().m_123341_()) / 2, 0,
                (to.m_20183_().m_123343_() - f.m_20183_().m_123343_()) / 2);
        // until is wall-clock millis, which tick compares with currentTimeMillis.
        DUELS.add(new Duel(f.m_20148_(), to.m_20148_(), peg, System.currentTimeMillis() + 600_000, champions)); // 10 min
        // Each duellist gets three of the duel item and is told where the peg stands.
        for (var p : List.of(f, to)) {
            for (int i = 0; i < 3; i++) p.m_150109_().m_36054_(new ItemStack(Items.f_42740_));
            p.m_213846_(Component.m_237110_("auren_dom.holm.begun", peg.m_123344_()).m_130940_(ChatFormatting.GOLD));
        }
        // The ring is drawn in the challenger's level, which challenge required to be the
        // overworld Holm when the challenge was sent.
        markCloak((ServerLevel) f.m_9236_(), peg);
        return 1;
    }

    static int yield(ServerPlayer p) {
        // Iterates over a copy so that DUELS.remove does not disturb the loop. Only the first duel
        // found with p is ended.
        for (var d : new ArrayList<>(DUELS)) {
            if (d.a.equals(p.m_20148_()) || d.b.equals(p.m_20148_())) {
                DUELS.remove(d);
                p.f_8924_.m_6846_()
                        .m_240416_(
                                Component.m_237110_("auren_dom.holm.yielded", p.m_5446_())
                                        .m_130940_(ChatFormatting.GOLD),
                        false);
                return 1;
            }
        }
        return 0;
    }

    /** Marks a ring of radius 3 about the peg, only on air standing over something solid. */
    static void markCloak(ServerLevel level, BlockPos peg) {
        // 24 sample angles on a circle of radius 3, rounded to whole blocks; several angles round
        // onto the same block. Example: i=3 gives t = π/4, and 3·cos = 2.12 rounds to 2, so the
        // offset is (2, 0, 2).
        for (int i = 0; i < 24; i++) {
            double t = i * Math.PI * 2 / 24;
            var p = peg.m_7918_((int) Math.round(Math.cos(t) * 3), 0, (int) Math.round(Math.sin(t) * 3));
            // Air with non-air beneath: the mark is never placed over a drop and never replaces an
            // existing block.
            if (level.m_8055_(p).m_60795_() && !level.m_8055_(p.m_7495_()).m_60795_()) {
                level.m_46597_(p, Blocks.f_50336_.m_49966_());
            }
        }
    }

    // ── /dom holm build · parley · clear · award ─────────────────────────────────────────

    static BlockPos surface(ServerLevel level, int x, int z) {
        // The heightmap ignores the y of the given pos and returns the position above the topmost
        // motion-blocking, non-leaf block at that column.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
    }

    /** Place onto air or replaceable blocks only. Returns whether it landed. */
    static boolean put(ServerLevel level, BlockPos p, BlockState s) {
        var at = level.m_8055_(p);
        // Anything neither air nor replaceable is left untouched and counts as a miss.
        if (!at.m_60795_() && !at.m_247087_()) return false;
        level.m_46597_(p, s);
        return true;
    }

    /** Twelve posts, each with a block on top, at radius r about {x,z}; at the centre, a
        two-high column with a cap. Returns how many blocks landed. */
    static int ring(ServerLevel level, BlockPos centre, int radius) {
        int placed = 0;
        for (int i = 0; i < 12; i++) {
            double t = i * Math.PI * 2 / 12;
            // Each post stands on the surface of its own column, so posts follow uneven ground
            // instead of sharing one y.
            var s = surface(level, centre.m_123341_() + (int) Math.round(Math.cos(t) * radius),
                    centre.m_123343_() + (int) Math.round(Math.sin(t) * radius));
            if (put(level, s, Blocks.f_50079_.m_49966_())) placed++;
            if (put(level, s.m_7494_(), Blocks.f_50607_.m_49966_())) placed++;
        }
        var c = surface(level, centre.m_123341_(), centre.m_123343_());
        // c.m_6630_(y) with y = 0 and 1 gives the two column blocks, and y = 2 the cap above them.
        for (int y = 0; y < 2; y++) if (put(level, c.m_6630_(y), Blocks.f_50223_.m_49966_())) placed++;
        if (put(level, c.m_6630_(2), Blocks.f_50411_.m_49966_())) placed++;
        return placed;
    }

    /** Builds the islet: the ring at its centre, a walk at sea level out over the first water
        on each side along x, and the fire with an unlit signal campfire on it. */
    static int build(ServerPlayer staff) {
        var level = staff.f_8924_.m_129783_();
        var i = Places.islet;
        if (i == null) return 0;
        // The ring radius is a quarter of the islet radius, clamped to between 4 and 8. Example:
        // r=20 gives 5, r=8 gives 4, r=40 gives 8.
        int n = ring(level, new BlockPos(i.x(), 0, i.z()), Math.max(4, Math.min(8, i.r() / 4)));
        for (int dir : new int[] {-1, 1}) { // one walk towards -x, one towards +x
        // Steps outward from 2 to r+19 along x at the islet's z. At the first column the fluid
        // check flags, it lays a strip and breaks, so each side gets at most one walk.
        for (int step = 2; step < i.r() + 20; step++) {
            var s = surface(level, i.x() + dir * step, i.z());
            if (!level.m_6425_(s.m_7495_()).m_76178_() || !level.m_6425_(s).m_76178_()) {
                for (int k = 0; k < 6; k++) for (int w = -1; w <= 1; w++) {
                    // The strip is 6 long from the flagged step and 3 wide (z-1 to z+1), at fixed
                    // y 63. Example: x=100 with dir +1 flagged at step 7 covers x 107 to 112.
                    var p = new BlockPos(i.x() + dir * (step + k), 63, i.z() + w);
                    var at = level.m_8055_(p);
                    // Only air or fluid-bearing positions are filled; solid ground in the strip is
                    // kept and not counted.
                    if (at.m_60795_() || !level.m_6425_(p).m_76178_()) {
                        level.m_46597_(p, Blocks.f_50741_.m_49966_());
                        n++;
                    }
                }
                break;
            }
        }
        }
        var fire = surface(level, i.x() + 2, i.z() + 2);
        if (put(level, fire, Blocks.f_50335_.m_49966_())) n++;
        if (put(level, fire.m_7494_(),
                Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false).m_61124_(CampfireBlock.f_51228_, true))) n++;
        // n counts every block that landed from the ring, the walks and the fire. Calling build
        // again counts only the new placements.
        int built = n;
        staff.m_213846_(Component.m_237110_("auren_dom.holm.built", built));
        AurenDom.LOG.info("auren-dom: the islet built by {} ({} blocks)", staff.m_36316_().getName(), built);
        // Returns 1 whenever an islet is configured, even if nothing landed.
        return 1;
    }

    /** The parley signal: light (true) or put out (false) the campfire at the islet's fire,
        and tell everyone. */
    static int parley(ServerPlayer staff, boolean on) {
        var level = staff.f_8924_.m_129783_();
        var i = Places.islet;
        if (i == null) return 0;
        // Starts one below the current surface and scans five blocks, so the campfire is found
        // whether or not it raised the surface that build measured from.
        var fire = surface(level, i.x() + 2, i.z() + 2).m_7495_();
        for (int dy = -2; dy <= 2; dy++) {
            var s = level.m_8055_(fire.m_6630_(dy));
            if (s.m_60734_() instanceof CampfireBlock) {
                // Only the f_51227_ property changes; the block and its other state stay as they
                // are.
                level.m_46597_(fire.m_6630_(dy), s.m_61124_(CampfireBlock.f_51227_, on));
                staff.f_8924_.m_6846_().m_240416_(
                        Component.m_237115_(on ? "auren_dom.holm.parley_on" : "auren_dom.holm.parley_off")
                                .m_130940_(ChatFormatting.GOLD), false);
                return 1;
            }
        }
        staff.m_213846_(Component.m_237115_("auren_dom.holm.no_fire"));
        return 0;
    }

    // ── per-war camps · the make-and-clear cycle ─────────────────────────────────────────
    private static final Map<String, Set<Long>> PLACED = new HashMap<>(); // war id -> blocks we sanctioned
    private static Path placedFile() { return Places.dir().resolve("holm-placed.json"); }

    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // ONLY war members on the Holm: other building isn't sanctioned construction,
        // and must neither enter the ledger nor vanish at clear.
        if (!DomConfig.on(DomConfig.HOLM)
                || !(e.getEntity() instanceof ServerPlayer p)) return;
        // Players with no character id, or in no war, are ignored. The war is taken from the cache
        // refresh last filled.
        var c = AurenApi.characterId(p);
        var war = c == null ? null : FIGHTER_WAR.get(c);
        // Checks the placed block's x and z, not the player's, against the Holm circles.
        if (war == null || !Places.onHolm(p.m_9236_().m_46472_().m_135782_().toString(), e.getPos().m_123341_(), e.getPos().m_123343_())) return;
        loadPlaced(); // merge the ledger on disk so saving doesn't drop it
        // A set, so placing at the same spot again adds nothing. A war's blocks stay in its set
        // even after being broken, and clear sets them to air again.
        PLACED.computeIfAbsent(war, k -> new HashSet<>()).add(e.getPos().m_121878_());
        savePlaced();
    }

    /** Strike a war's camp: wipe the sanctioned blocks back to air, forget the ledger. */
    static int clear(ServerPlayer staff, String war) {
        // Reads the disk ledger first so a war recorded only on disk can still be cleared.
        loadPlaced();
        var blocks = PLACED.remove(war);
        // An unknown war returns 0 and writes nothing.
        if (blocks == null) return 0;
        var level = staff.f_8924_.m_129783_();
        // Every recorded position becomes air, whatever stands there now.
        for (long l : blocks) level.m_46597_(BlockPos.m_122022_(l), Blocks.f_50016_.m_49966_());
        savePlaced();
        AurenDom.LOG.info("auren-dom: war {} camps cleared by {}: {} blocks",
                war, staff.m_36316_().getName(), blocks.size());
        staff.m_213846_(Component.m_237110_("auren_dom.holm.cleared", blocks.size()));
        return 1;
    }

    /** To a character: runs the colonies give command AS the staffer, so it passes their
        permission check. */
    static int award(ServerPlayer staff, int colony, String character) {
        // Runs with the staffer's command source, so the command's result code is passed straight
        // back.
        var r = staff.f_8924_.m_129892_()
                .m_230957_(staff.m_20203_(), "burh staff colonies give " + colony + " " + character);
        AurenDom.LOG.info("auren-dom: colony {} awarded to character {} by {}", colony, character, staff.m_36316_().getName());
        return r;
    }

    private static void savePlaced() {
        try {
            var o = new JsonObject();
            // Writes the whole in-memory ledger, one array of packed positions per war id.
            PLACED.forEach((w, s) -> { var a = new JsonArray(); s.forEach(a::add); o.add(w, a); });
            var tmp = placedFile().resolveSibling("holm-placed.json.tmp");
            Files.writeString(tmp, o.toString());
            // Written to a sibling temp file and then moved over the ledger in one step, so a
            // reader never sees a half-written ledger. Failures are dropped silently.
            Files.move(tmp, placedFile(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {}
    }

    private static void loadPlaced() {
        try {
            if (!Files.exists(placedFile())) return;
            // Merges into PLACED rather than replacing it, so entries held only in memory survive
            // and duplicates collapse in each set.
            var o = new Gson().fromJson(
                    Files.readString(placedFile(), StandardCharsets.UTF_8), JsonObject.class);
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                var s = PLACED.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                for (var x : e.getValue().getAsJsonArray()) s.add(x.getAsLong());
            }
        } catch (Exception e) {}
    }
}
