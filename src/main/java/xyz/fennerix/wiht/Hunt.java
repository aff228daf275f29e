/*
 * Runs a single wild hunt at a time: start spawns a formation of riders and hounds on a random
 * heading and records it in one shared Run, tick advances it and takes players once per second,
 * and stop removes its entities. The run ends when its time is up or the wild_hunt setting is
 * turned off, so tick must be called every server tick for the horn timing and the once-a-second
 * check to line up. Taking a player is left to take, which places them far ahead along the
 * heading.
 */
package xyz.fennerix.wiht;

import java.util.ArrayList;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.wiht.entity.HuntRider;

/** The wild hunt: riders and hounds sweep through the sky above a point for a set number of minutes,
 *  and any player alone in the open near the leading rider is taken — carried far along the hunt's
 *  heading and set down there. */
public final class Hunt {

    /** Distance before the centre at which the hunt forms up. */
    static final int SPAN = 60;

    private Hunt() {}

    /**
     * Mutable state of the current run, shared by start, tick and stop; until is an absolute game
     * time in ticks.
     */
    static final class Run {
        ServerLevel level;
        Vec3 centre;
        Vec3 dir;
        long until;
        final List<UUID> riders = new ArrayList<>();
        /** Players already taken during this run, so none is carried off twice. */
        final Set<UUID> taken = new HashSet<>();
    }

    /**
     * At most one run exists, because start always stops the previous one first.
     */
    private static Run run;

    /** True while a hunt is running. */
    public static boolean running() {
        return run != null;
    }

    /** Whether {@code entity} is one of the riders of the hunt now abroad. */
    public static boolean active(Entity entity) {
        return run != null && run.riders.contains(entity.m_20148_());
    }

    /**
     * Returns how many entities were spawned, which can be fewer than 13 if an entity type fails
     * to create.
     */
    public static int start(ServerLevel level, double x, double z, int minutes) {
        stop();
        Run r = new Run();
        r.level = level;
        // A random angle gives a flat unit heading, e.g. an angle of 0 gives (1, 0, 0).
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        r.dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        // The centre hovers 26 blocks above the surface at (x, z).
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z) + 26;
        r.centre = new Vec3(x, y, z);
        // Minutes become ticks at 1200 per minute, so 5 minutes ends 6000 ticks from now.
        r.until = level.m_46467_() + minutes * 20L * 60L;
        Vec3 start = r.centre.m_82546_(r.dir.m_82490_(SPAN));
        // A horizontal vector at right angles to the heading, used to spread the line sideways.
        Vec3 side = new Vec3(-r.dir.f_82481_, 0.0, r.dir.f_82479_);
        for (int i = 0; i < 13; i++) {
            boolean rider = i < 5;
            EntityType<?> type = rider ? AurenWiht.HUNT_RIDER.get() : AurenWiht.HUNT_HOUND.get();
            HuntRider h = (HuntRider) type.m_20615_(level);
            if (h == null) {
                continue;
            }
            Vec3 pos = start.m_82549_(side.m_82490_((i % 5 - 2) * 3.0))
                    .m_82549_(r.dir.m_82490_(rider ? 0.0 : 8 + i));
            h.m_7678_(pos.f_82479_, pos.f_82480_ + (rider ? 2 : 0), pos.f_82481_, 0.0f, 0.0f);
            h.heading = r.dir.m_82490_(0.6);
            h.m_21530_();
            r.riders.add(h.m_20148_());
            run = r;                      // in place before the entity joins the world, so it counts as active
            level.m_7967_(h);
        }
        // Also covers the case where no entity was created, so the run still exists and expires on
        // its own.
        run = r;
        Report.world("hunt", Map.of("x", (int) x, "z", (int) z, "minutes", minutes));
        return r.riders.size();
    }

    /** Remove whatever rides and end the run. */
    public static void stop() {
        if (run == null) {
            return;
        }
        // The field is cleared before removal, so active already reports false for each entity as
        // it is removed.
        Run r = run;
        run = null;
        for (UUID id : r.riders) {
            Entity e = r.level.m_8791_(id);
            if (e != null) {
                e.m_146870_();
            }
        }
    }

    public static void tick(MinecraftServer server) {
        Run r = run;
        if (r == null) {
            return;
        }
        ServerLevel level = r.level;
        long now = level.m_46467_();
        // Turning the setting off mid-run ends the hunt on the next tick.
        if (!WihtConfig.on("wild_hunt") || now > r.until) {
            stop();
            return;
        }
        Vec3 leader = null;
        // The leader is the first rider in spawn order still found in the level, not the one
        // furthest ahead.
        for (UUID id : r.riders) {
            Entity rider = level.m_8791_(id);
            if (rider == null) {
                continue;
            }
            Vec3 rel = rider.m_20182_().m_82546_(r.centre);
            // A rider more than 70 blocks past the centre along the heading is moved back 140,
            // from about +70 to -70, so the hunt keeps circling the same stretch of sky.
            if (rel.m_82526_(r.dir) > SPAN + 10) {
                // past the far end: wrap back to ride the passage again
                rider.m_146884_(rider.m_20182_().m_82546_(r.dir.m_82490_(140.0)));
            }
            if (leader == null) {
                leader = rider.m_20182_();
            }
        }
        // With every rider gone there is nothing to take from, but the run lasts until its time
        // runs out.
        if (leader == null) {
            return;
        }
        // horn every 10 s for players within 220 blocks of the centre
        if (now % 200 == 0) {
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_20182_().m_82554_(r.centre) <= 220.0) {
                    p.m_6330_(AurenWiht.sound("wild_hunt.horn"), SoundSource.HOSTILE, 1.0f, 1.0f);
                    // thunder on every other blast, the hounds otherwise
                    String cry = now % 400 == 0 ? "wild_hunt.thunder" : "wild_hunt.hounds";
                    p.m_6330_(AurenWiht.sound(cry), SoundSource.HOSTILE, 1.0f, 1.0f);
                }
            }
        }
        // look for players to take once a second
        if (now % 20 != 0) {
            return;
        }
        for (ServerPlayer p : level.m_6907_()) {
            // Spectators, players in creative and anyone already taken this run are skipped.
            if (p.m_5833_() || p.m_7500_() || r.taken.contains(p.m_20148_())) {
                continue;
            }
            // Only horizontal distance counts, so a player far below the hunt can still be taken.
            Vec3 nearest = new Vec3(p.m_20185_() - leader.f_82479_, 0.0, p.m_20189_() - leader.f_82481_);
            if (nearest.m_82553_() > 40) {
                continue;                 // the passage misses them
            }
            boolean outdoors = level.m_45527_(BlockPos.m_274446_(p.m_146892_()));
            // Alone means no other non-spectator player within 12 blocks of the player's bounding
            // box.
            boolean alone = level.m_6443_(ServerPlayer.class, p.m_20191_().m_82400_(12),
                    o -> o != p && !o.m_5833_()).isEmpty();
            if (outdoors && alone && !Wards.warded(level, p.m_20183_())) {
                r.taken.add(p.m_20148_());
                take(level, p, r.dir);
            }
        }
    }

    static void take(ServerLevel level, ServerPlayer p, Vec3 dir) {
        // set down 200 to 400 blocks ahead along the hunt's heading
        int blocks = 200 + level.f_46441_.m_188503_(201);
        Vec3 target = p.m_20182_().m_82549_(dir.m_82490_(blocks));
        // Landing uses the top of the surface at the target, ignoring leaves, and the player is
        // placed 20 above it and centred on the block.
        BlockPos land = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(target));
        // darkness, slow falling for the drop, and a short blindness
        p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 200, 0, false, false));
        // At 20 ticks a second these last 10 s, 15 s and 3 s, so the slow fall outlasts the
        // 20-block drop.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 300, 0, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false));
        Places.travelExempt(p);       // the carrying itself is not ordinary travel
        p.m_8999_(level, land.m_123341_() + 0.5, land.m_123342_() + 20, land.m_123343_() + 0.5,
                p.m_146908_(), p.m_146909_());
        p.m_213846_(Component.m_237115_("auren_wiht.wild_hunt.taken")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        Report.send(p, "taken", java.util.Map.of("blocks", blocks));
    }
}
