/*
 * Keeps each online player's client view of the line network in step, called once a second per
 * player through second(). That call drops the view when syncing is off or the player is outside
 * the Level.f_46428_ dimension, records hidden lines the character stands near, and resends the
 * full payload from build() when the player has moved far enough or the fingerprint of nearby
 * lines has changed. Three per-player maps hold what was last sent, where from, and when the last
 * recoil pulse went out; forget() must be called on disconnect to drop them.
 */
package xyz.fennerix.auren.otherworld;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.race.RaceTraits;
import xyz.fennerix.auren.race.Races;
import xyz.fennerix.auren.show.Show;

/**
 * Sends each player the lines around them, with knots, stones, siphons and their race's senses.
 * A hidden line is only sent to characters who have stood by it.
 */
public final class LineSync {

    /**
     * Fingerprint of the last payload sent; an entry means the client currently holds lines, which
     * is why removing one triggers a clear.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();
    /**
     * Position of the last send, truncated to whole blocks, used to measure movement.
     */
    private static final Map<UUID, long[]> CENTRE = new HashMap<>();
    /**
     * Time of each player's last recoil pulse.
     */
    private static final Map<UUID, Long> RECOIL = new HashMap<>();

    /** Forget a disconnecting player. */
    public static void forget(ServerPlayer p) { SENT.remove(p.m_20148_()); CENTRE.remove(p.m_20148_()); RECOIL.remove(p.m_20148_()); }

    /** Forgets where each payload was sent from and syncs every online player again. */
    public static void resendAll(MinecraftServer server) {
        // With no stored centre second() counts every player as moved, so each is sent a fresh
        // payload, or a clear when syncing is off.
        CENTRE.clear();
        for (ServerPlayer p : server.m_6846_().m_11314_()) second(p);
    }

    /** Called per player per second: syncs on movement or when the nearby lines change. */
    public static void second(ServerPlayer p) {
        // When syncing turns off, the client is cleared once; later calls find no entry and send
        // nothing.
        if (!Ow.on("lines.sync") || !Lines.active()) {
            if (SENT.remove(p.m_20148_()) != null) clear(p);
            return;
        }
        if (p.m_9236_().m_46472_() != Level.f_46428_) {
            if (SENT.remove(p.m_20148_()) != null) clear(p);
            return;
        }
        MinecraftServer server = p.f_8924_;
        String character = AurenApi.characterId(p);
        // Standing near a hidden line records it for this character.
        Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
        // Only within 8 blocks of a hidden line is it recorded; from then on visible() lets that
        // character see it.
        if (character != null && near != null && near.line().hidden && near.distance() < 8.0)
            OwData.get(server).stand(character, near.line().name);
        // Resend after moving a third of the radius, or when the nearby lines changed.
        long[] centre = CENTRE.get(p.m_20148_());
        int radius = OtherworldConfig.SYNC_RADIUS.get();
        // The threshold is a third of the radius: with a radius of 96 a player must move more than
        // 32 blocks from the last send point.
        boolean moved = centre == null || Math.hypot(p.m_20185_() - centre[0], p.m_20189_() - centre[1]) > radius / 3.0;
        // Computed every call, so a change in health, tide or visibility resends even when the
        // player stands still.
        String print = fingerprint(p, character, radius);
        if (moved || !print.equals(SENT.get(p.m_20148_()))) {
            send(p, character, radius);
            SENT.put(p.m_20148_(), print);
            // The centre is updated only on a send, so movement is measured from where the last
            // payload was built.
            CENTRE.put(p.m_20148_(), new long[]{(long) p.m_20185_(), (long) p.m_20189_()});
        }
        // Runs every call, whether or not a payload was sent.
        recoil(p, character, near);
    }

    /** A line is visible if it is public, or if this character has stood by it. */
    static boolean visible(MinecraftServer server, Lines.Line line, String character) {
        // A null character never sees hidden lines.
        return !line.hidden || (character != null && OwData.get(server).stood(character, line.name));
    }

    /** Does the line come within the horizon (or its own reach) of the position. */
    static boolean within(Lines.Line line, double x, double z, double r) {
        // Projects the point onto each segment with t clamped to 0..1: for segment (0,0)-(10,0)
        // and point (5,7), t is 0.5 and the distance is 7, which counts if 7 <= r + reach. A line
        // with one point has no segment and is never within.
        for (int i = 0; i + 1 < line.points.size(); i++) {
            double ax = line.points.get(i)[0], az = line.points.get(i)[1];
            double bx = line.points.get(i + 1)[0], bz = line.points.get(i + 1)[1];
            double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
            // A zero-length segment uses its first point as the nearest point and avoids dividing
            // by zero.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / len2));
            if (Math.hypot(x - (ax + t * dx), z - (az + t * dz)) <= r + line.reach) return true;
        }
        return false;
    }

    /**
     * Health and tide are scaled by 10 and rounded, so only changes across a tenth step count:
     * 0.84 gives 8 and 0.86 gives 9. Knots, stones and siphons are not part of it, so their
     * changes reach a player only with movement or a line change.
     */
    static String fingerprint(ServerPlayer p, String character, int radius) {
        StringBuilder sb = new StringBuilder();
        AedreData data = AedreData.get(p.f_8924_);
        for (Lines.Line l : Lines.all()) {
            if (!visible(p.f_8924_, l, character) || !within(l, p.m_20185_(), p.m_20189_(), radius)) continue;
            Wyrd.Tide tide = Wyrd.tide(p.f_8924_, l);
            sb.append(l.name).append(':').append(Math.round(data.health(l) * 10)).append(':')
              .append(Math.round(tide.level() * 10)).append(':').append(tide.state().ordinal()).append(';');
        }
        return sb.toString();
    }

    static void send(ServerPlayer p, String character, int radius) {
        Show.send(p, build(p, character, radius));
    }

    /** The lines payload sent to a player. */
    public static CompoundTag build(ServerPlayer p, String character, int radius) {
        MinecraftServer server = p.f_8924_;
        AedreData data = AedreData.get(server);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("fx", "lines");
        ListTag lines = new ListTag();
        for (Lines.Line l : Lines.all()) {
            if (!visible(server, l, character) || !within(l, p.m_20185_(), p.m_20189_(), radius)) continue;
            CompoundTag lineTag = new CompoundTag();
            lineTag.m_128359_("name", l.name);
            lineTag.m_128350_("reach", (float) l.reach);
            // Points are flattened to x0, z0, x1, z1 and so on, each rounded to a whole block.
            int[] pts = new int[l.points.size() * 2];
            for (int i = 0; i < l.points.size(); i++) { pts[i * 2] = (int) Math.round(l.points.get(i)[0]); pts[i * 2 + 1] = (int) Math.round(l.points.get(i)[1]); }
            lineTag.m_128385_("pts", pts);
            lineTag.m_128350_("health", (float) data.health(l));
            Wyrd.Tide tide = Wyrd.tide(server, l);
            lineTag.m_128350_("tide", (float) tide.level());
            lineTag.m_128344_("state", (byte) tide.state().ordinal());
            lines.add(lineTag);
        }
        tag.m_128365_("lines", lines);
        // Knots within the radius, at their drifted spot; a knot on a line the character can't see stays off the wire.
        if (Ow.on("lines.knots")) {
            ListTag knots = new ListTag();
            for (Knots.Knot k : Knots.all()) {
                // The radius test uses the designed position, while the coordinates sent are the
                // drifted spot.
                if (Math.hypot(k.x() - p.m_20185_(), k.z() - p.m_20189_()) > radius) continue;
                boolean seen = true;
                // A knot is dropped if any of its lines is invisible to this character; unknown
                // line names are ignored.
                for (String ln : k.lines()) { Lines.Line l = Lines.byName(ln); if (l != null && !visible(server, l, character)) seen = false; }
                if (!seen) continue;
                CompoundTag knotTag = new CompoundTag();
                double[] spot = Knots.spot(server, k);
                knotTag.m_128405_("x", (int) Math.round(spot[0]));
                knotTag.m_128405_("z", (int) Math.round(spot[1]));
                knotTag.m_128379_("cross", k.kind().equals("cross"));
                knots.add(knotTag);
            }
            tag.m_128365_("knots", knots);
        }
        ListTag stones = new ListTag();
        // The stones list is always present and stays empty when the stones flag is off.
        if (Ow.on("lines.stones")) for (BlockPos s : data.stones)
            if (s.m_123331_(p.m_20183_()) < 16384) stones.add(LongTag.m_128882_(s.m_121878_()));
        tag.m_128365_("stones", stones);
        ListTag siphons = new ListTag();
        // Siphons are sent without a flag check, using the same 16384 bound as stones.
        for (BlockPos s : data.siphons.keySet())
            if (s.m_123331_(p.m_20183_()) < 16384) siphons.add(LongTag.m_128882_(s.m_121878_()));
        tag.m_128365_("siphons", siphons);
        tag.m_128365_("sense", sense(p));
        // The house id never crosses the wire, only a variant derived from it.
        String house = AurenApi.houseId(p);
        // floorMod keeps the variant in 0..6 even for a negative hash; no house also gives 0.
        tag.m_128405_("scale", house == null ? 0 : Math.floorMod(house.hashCode(), 7));
        tag.m_128350_("dying", OtherworldConfig.DYING_BELOW.get().floatValue());
        tag.m_128379_("visuals", Ow.on("lines.visuals"));
        tag.m_128379_("sound", Ow.on("lines.sound"));
        return tag;
    }

    /** The otherworld senses of the player's race. */
    static CompoundTag sense(ServerPlayer p) {
        CompoundTag out = new CompoundTag();
        // An empty tag means no senses, both when the flag is off and when the race has no
        // otherworld traits.
        if (!Ow.on("lines.senses")) return out;
        String race = Races.appliedRace(p);
        // An empty race name skips the traits lookup.
        RaceTraits traits = race.isEmpty() ? null : Races.traits(race);
        if (traits == null || traits.otherworld == null) return out;
        RaceTraits.Otherworld ow = traits.otherworld;
        out.m_128379_("day", ow.seesRunByDay);
        out.m_128379_("stone", ow.feelsThroughStone);
        out.m_128379_("water", ow.waterLight);
        out.m_128379_("knot", ow.knotPressure);
        out.m_128379_("stain", ow.smellsStain);
        out.m_128379_("dead", ow.seesDeadLines);
        out.m_128379_("heat", ow.seesHeat);
        out.m_128350_("scale", (float) ow.senseScale);
        out.m_128350_("hazel", (float) ow.hazelBonus);
        return out;
    }

    /**
     * Sends the lines effect with an empty list.
     */
    static void clear(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "lines");
        t.m_128365_("lines", new ListTag());
        Show.send(p, t);
    }

    static void recoil(ServerPlayer p, String character, Lines.Near near) {
        // Only players with a character within 6 blocks of a felt line can trigger a pulse.
        if (!Ow.on("lines.recoil") || character == null || near == null || near.distance() > 6.0) return;
        long now = p.f_8924_.m_129921_();
        // The default of -100000 lets the first pulse through; after that the gap must reach 24 *
        // 50 = 1200 in m_129921_ units.
        if (now - RECOIL.getOrDefault(p.m_20148_(), -100000L) < 24L * 50L) return; // at most one pulse a minute
        if (Aedre.stainOf(p) < OtherworldConfig.RECOIL_STAIN.get()) return; // only a stained character makes the line recoil
        // The time is stored only once the stain check passes, so an unstained player does not
        // start the wait.
        RECOIL.put(p.m_20148_(), now);
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "recoil");
        t.m_128347_("x", p.m_20185_()); t.m_128347_("y", p.m_20186_()); t.m_128347_("z", p.m_20189_());
        // Every player in the level passing the 32 * 32 test against this player receives the
        // pulse, the player included.
        for (ServerPlayer viewer : p.m_284548_().m_6907_()) if (viewer.m_20280_(p) < 32 * 32) Show.send(viewer, t);
    }
}
