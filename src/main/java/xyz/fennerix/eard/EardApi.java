/*
 * Gathers the entry points other mods call into this module. Most are thin forwards to Bonds,
 * Seals, Mending and Land behind the matching config switch. The grave questions walk every grave
 * the Auren API reports and share one ancestry test: the same house, not the player's own
 * character, and matching lineage unless a lineage is unknown or the grave has no dead id. wear
 * and consecrate change the saved bond data and the place list directly.
 */
package xyz.fennerix.eard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The Eard's public entry points for other mods: bonds, places, graves, seals and mending.
 */
public final class EardApi {
    private EardApi() {}

    /** Your bond standing where you stand, 0..100 (0 if the layer is off). */
    public static int bond(ServerPlayer p) { return Bonds.on() ? Bonds.at(p) : 0; }

    /**
     * Wears down every bond on the square at (x, z) by the given points, in the
     * overworld only. Returns how many bonds it lowered.
     */
    public static int wear(ServerLevel level, double x, double z, int points) {
        // Zero or negative points, a disabled bond layer, or any level other than the overworld
        // change nothing and return 0.
        if (!Bonds.on() || points <= 0 || level.m_46472_() != net.minecraft.world.level.Level.f_46428_) return 0;
        final var data = EardData.get(level.m_7654_());
        final long square = EardData.square(x, z);
        int n = 0;
        // Every character's bond on that one square is worn. Example: bonds of 30 and 5 worn by 10
        // become 20 and 0, and the call returns 2. A bond already at 0 is not counted.
        for (var mine : data.bonds.values()) {
            final var b = mine.get(square);
            if (b != null && !(b.points <= 0)) { b.points = Math.max(0, b.points - points); n++; }
        }
        // m_77762_ is called only when at least one bond changed.
        if (n > 0) data.m_77762_();
        return n;
    }

    /** What holds at this place on the map — null where the land is just land. */
    @Nullable
    public static String placeKind(ServerLevel level, double x, double z) {
        if (!EardConfig.KINDS.get()) return null;
        final var p = Land.placeAt(x, z);
        return p == null ? null : p.kind;
    }

    /**
     * Marks a rich place of the given radius around (x, z) for seven days,
     * first dropping places whose time has run out.
     */
    public static void consecrate(ServerLevel level, double x, double z, int radius, String name) {
        final long now = System.currentTimeMillis() / 1000;
        // Expired places are dropped first; a place whose until is 0 is never removed here.
        Land.places.removeIf(p -> p.until != 0 && p.until < now);

        final var p = new Land.Place();
        p.name = name;
        p.kind = "rich";
        // The cast truncates toward zero, so an x of -3.7 becomes -3.
        p.x = (int) x;
        p.z = (int) z;
        p.radius = radius;
        // 604800 seconds is seven days; until is in seconds, the same unit as now.
        p.until = now + 604_800L;
        Land.places.add(p);
    }

    /** Is a grave of one of the player's ancestors within radius blocks of pos? */
    public static boolean ancestorGraveNear(ServerPlayer p, BlockPos pos, int radius) {
        if (!EardConfig.GRAVES.get()) return false;
        for (var g : AurenApi.graves(p.f_8924_)) {
            // The radius is widened to double before squaring, so a large radius cannot overflow
            // int; the value from m_123331_ is compared against that square.
            if (g.pos().m_123331_(pos) > (double) radius * radius) continue;
            if (ancestor(p, g)) return true;
        }
        return false;
    }

    /** Does any of the player's ancestors lie buried on land the player's team claims? */
    public static boolean ancestorOnHouseLand(ServerPlayer p) {
        if (!EardConfig.GRAVES.get()) return false;
        for (var g : AurenApi.graves(p.f_8924_)) {
            if (!ancestor(p, g)) continue;
            if (Claims.ownLand(p, p.f_8924_.m_129783_(), g.pos())) return true;
        }
        return false;
    }

    /** Is this grave-marker one of your dead, on your own land? */
    public static boolean isAncestorShrine(ServerPlayer p, BlockPos gravePos) {
        if (!EardConfig.GRAVES.get()) return false;
        for (var g : AurenApi.graves(p.f_8924_)) {
            // The first grave at exactly this position decides the answer, and later graves at the
            // same spot are not checked.
            if (!g.pos().equals(gravePos)) continue;
            return ancestor(p, g) && Claims.ownLand(p, p.f_8924_.m_129783_(), gravePos);
        }
        return false;
    }

    private static boolean ancestor(ServerPlayer p, AurenApi.Grave g) {
        final String house = AurenApi.houseName(p);
        if (house == null || !house.equals(g.house())) return false;
        final String mine = AurenApi.characterId(p);
        // A player's own grave never counts as an ancestor's.
        if (mine == null || mine.equals(g.deadId())) return false;
        if (g.deadId().isEmpty()) return true; // a grave without a dead id counts for the whole house
        // Otherwise the lineages must match, unless either one is unknown.
        final String theirs = AurenApi.soul(p.f_8924_, g.deadId()).lineage;
        final String own = AurenApi.soul(p.f_8924_, mine).lineage;
        // Example: lineages of empty and X match, X and X match, and X and Y do not.
        return theirs.isEmpty() || own.isEmpty() || theirs.equals(own);
    }

    /** Moves a seal by delta, for the given reason. */
    public static int sealMove(net.minecraft.server.MinecraftServer server, String id,
                               int delta, String why) {
        return Seals.move(server, id, delta, why);
    }

    /** A seal's current health. */
    public static int sealHealth(net.minecraft.server.MinecraftServer server, String id) {
        return Seals.health(server, id);
    }

    /** Founds a seal for a house. */
    public static void sealFound(net.minecraft.server.MinecraftServer server,
                                 String id, String houseId) {
        Seals.found(server, id, houseId);
    }

    /** How many seals have broken. */
    public static int sealsBroken(net.minecraft.server.MinecraftServer server) {
        return Seals.broken(server);
    }

    /** The server's mending score. */
    public static int mendingScore(net.minecraft.server.MinecraftServer server) {
        return Mending.score(server);
    }

    public static boolean healing(net.minecraft.server.MinecraftServer server, double x, double z) {
        return Mending.near(server, x, z);
    }

    /** A whole day spent idle at (x, z) by the given character. */
    public static void idleDay(net.minecraft.server.MinecraftServer server, String characterId,
                               double x, double z) {
        Bonds.idleDay(server, characterId, x, z);
    }

    /** Is this line pumped? Always false while land kinds are off. */
    public static boolean pumped(String line) {
        return EardConfig.KINDS.get() && Land.isPumped(line);
    }
}
