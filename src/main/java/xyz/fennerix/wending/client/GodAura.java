/*
 * Keeps the client's copy of the server's god list (a packed colour, a crest and a soaring flag
 * per player UUID) along with the local player's soar, boost and mining settings, all replaced at
 * once by receive. Each local player tick uses that copy to start, sustain and end soaring, and
 * reports the state through Network.request. Each client tick forces or reverts the flying pose of
 * other soarers and spawns aura particles around gods within 48 blocks. Once 3.5 seconds pass
 * without a receive, the list counts as stale: colour returns null, the god checks fail, and the
 * next client tick clears gods and soarers.
 */
package xyz.fennerix.wending.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.wending.Network;

/** Client side of god players: their colours and crests, the soaring flight of the local god,
 *  the forced flying pose of other soarers and the aura particles around every nearby god. */
@Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT)
public final class GodAura {
    /**
     * Packed 0xRRGGBB colour per god; a key being present is what makes a player count as a god.
     */
    private static final Map<UUID, Integer> gods = new HashMap<>();
    private static final Map<UUID, String> crests = new HashMap<>();
    /**
     * Only read by poses, for other players; the local player's soaring is tracked by gliding.
     */
    private static final Set<UUID> soarers = new HashSet<>();
    /** We forced their Elytra pose on; revert only when we did. */
    private static final Set<UUID> forced = new HashSet<>();
    /**
     * Server switch for the particles; stays true until the first receive.
     */
    private static boolean aura = true;
    private static double soar;
    /**
     * Clamped to 0..3; thrust aims for a speed of 1.5 blocks per tick per unit, so 2 targets 3.
     */
    private static double boost;
    /**
     * Clamped to -1..20, where -1 means unknown.
     */
    private static int mine = -1;
    /** Wall time of the last received list; the aura fades out once it goes stale. */
    private static long heard;
    /** Whether the local player is currently soaring. */
    private static boolean gliding;
    /** Ticks since the server last heard about it (refresh heartbeat). */
    private static int told;

    /**
     * Replaces the lists instead of merging them, so a player left out of a packet loses their
     * colour at once; heard is stamped last.
     */
    public static void receive(CompoundTag root) {
        gods.clear();
        crests.clear();
        soarers.clear();
        // Type 10 keeps only compound entries.
        for (Tag tag : root.m_128437_("godAura", 10)) {
            CompoundTag g = (CompoundTag) tag;
            UUID uuid = g.m_128342_("u");
            gods.put(uuid, g.m_128451_("c"));
            crests.put(uuid, g.m_128461_("k"));
            if (g.m_128471_("s")) soarers.add(uuid);
        }
        aura = root.m_128471_("aura");
        // Out-of-range values are clamped, e.g. 5 becomes 3 and -1 becomes 0.
        soar = Mth.m_14008_(root.m_128459_("soar"), 0, 3);
        boost = Mth.m_14008_(root.m_128459_("boost"), 0, 3);
        // A missing "mine" key gives -1, and 35 becomes 20.
        mine = root.m_128441_("mine") ? Mth.m_14045_(root.m_128451_("mine"), -1, 20) : -1;
        heard = System.currentTimeMillis();
    }

    /** The colour to paint a player in, or null if they are no god or the list has gone stale. */
    public static Integer colour(UUID id) {
        return stale() ? null : gods.get(id);
    }

    /** The picked crest ("" = default crest). */
    public static String crest(UUID id) {
        // Not gated by staleness; GodLayer checks colour first, before it asks for a crest.
        return crests.getOrDefault(id, "");
    }

    /** A new session must not carry a stale god aura across a disconnect. */
    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        gods.clear();
        crests.clear();
        soarers.clear();
        forced.clear();
        // aura, soar, boost and mine stay as they were, but every use of them needs a god entry,
        // so they do nothing until the next receive.
        gliding = false;
    }

    /** Starts, sustains and ends soaring for the local god, and boosts their Elytra flight. */
    @SubscribeEvent
    public static void move(TickEvent.PlayerTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The event fires for every player; only the START phase of the local player's tick
        // counts.
        if (event.phase != TickEvent.Phase.START || !event.side.isClient() || event.player != mc.f_91074_) return;
        LocalPlayer p = mc.f_91074_;
        boolean god = !stale() && gods.containsKey(p.m_20148_());
        boolean fwd = mc.f_91066_.f_92085_.m_90857_();
        boolean sprint = mc.f_91066_.f_92091_.m_90857_();
        // Not soaring yet. Soaring starts only with soar above 0, f_35935_ set, forward and sprint
        // held, and neither m_20096_ nor m_20069_ true.
        if (!gliding) {
            if (god && soar > 0 && p.m_150110_().f_35935_
                    && fwd && sprint && !p.m_20096_() && !p.m_20069_()) {
                gliding = true;
                // f_35935_ is cleared before the flying pose is turned on, and then the server is
                // told.
                p.m_150110_().f_35935_ = false;
                p.m_36320_();
                tell(true);
            } else if (god && p.m_21255_() && fwd && boost > 0) {
                thrust(p);
            }
            // Returning here keeps the first soaring tick from also running the sustain code
            // below.
            return;
        }
        // Stop soaring as soon as any condition fails, returning to flight if allowed.
        if (!god || !fwd || p.m_20096_() || p.m_20069_() || p.m_20077_() || p.m_20159_()) {
            gliding = false;
            p.m_36321_();
            // f_35935_ comes back only for a god who is off the ground and whose f_35936_ is set.
            if (god && !p.m_20096_() && p.m_150110_().f_35936_) p.m_150110_().f_35935_ = true;
            tell(false);
            return;
        }
        // The pose is reapplied every tick in case anything cleared it.
        if (!p.m_21255_()) p.m_36320_();
        if (boost > 0) thrust(p);
        // No fall damage builds up while soaring.
        p.f_19789_ = 0;
        // told was reset by tell, so the first heartbeat goes out on the 40th soaring tick and
        // then every 40 ticks after that.
        if (++told % 40 == 0) tell(true);
    }

    /** Push along the look vector and ease the velocity toward the boosted target velocity. */
    private static void thrust(Player p) {
        Vec3 look = p.m_20154_();
        Vec3 motion = p.m_20184_();
        Vec3 wish = look.m_82490_(1.5 * boost);
        // new = motion + 0.1·look + 0.5·(wish − motion). With boost 2, look (0,0,1) and motion
        // (0,0,1): 1 + 0.1 + 0.5·(3 − 1) = 2.1, and repeated ticks settle at 3.2.
        p.m_20256_(motion.m_82549_(look.m_82490_(0.10).m_82549_(wish.m_82546_(motion).m_82490_(0.5))));
    }

    /** Tells the server whether we are soaring. */
    private static void tell(boolean on) {
        told = 0;
        // Sends "1" or "0" with the fixed BlockPos.f_121853_, and restarts the heartbeat count.
        Network.request("godSoar", on ? "1" : "0", BlockPos.f_121853_);
    }

    /** Other soarers in the air are shown in the flying pose; the pose is reverted once they stop. */
    private static void poses(ClientLevel level, AbstractClientPlayer self) {
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (p == self) continue;
            UUID id = p.m_20148_();
            // Only soarers that are off the ground (not m_20096_) get the pose; forced records
            // that the pose came from here.
            if (soarers.contains(id) && !p.m_20096_()) {
                if (!p.m_21255_()) p.m_36320_();
                forced.add(id);
            } else if (forced.remove(id) && p.m_21255_()) {
                p.m_36321_(); // we forced it ON, we give it back OFF
            }
        }
    }

    /**
     * Runs at END of each client tick, given a level and player and when m_91104_ is false. Order
     * matters: a stale list is cleared before poses runs, so every forced pose is reverted on that
     * same tick. After the clear, gods is empty, so stale() turns false again.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        if (stale()) {
            gods.clear();
            soarers.clear();
        }
        poses(mc.f_91073_, mc.f_91074_);
        // Poses are kept up to date even when the aura is off.
        if (!aura || gods.isEmpty()) return;
        ClientLevel level = mc.f_91073_;
        RandomSource r = level.f_46441_;
        long time = level.m_46467_();
        // The reduced setting thins the particles.
        boolean reduced = xyz.fennerix.auren.show.ShowSettings.reduced();
        // Distance is measured from the camera; 2304 is 48 squared.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        for (AbstractClientPlayer g : level.m_6907_()) {
            Integer rgb = gods.get(g.m_20148_());
            if (rgb == null || g.m_20145_() || g.m_5833_() || g.m_20238_(eye) > 2304) continue; // 48 blocks
            boolean first = g == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // Unpacks the RGB bytes, e.g. 0xFF8000 gives (1.0, 0.502, 0).
            var main = new org.joml.Vector3f(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
            // Moved 60% of the way to white, e.g. (1.0, 0.502, 0) becomes (1.0, 0.80, 0.60).
            var light = new org.joml.Vector3f(main).lerp(new org.joml.Vector3f(1, 1, 1), 0.6F);
            // For the local player this uses f_35935_; for others, being off the ground and out of
            // m_20069_ stands in.
            boolean aloft = g.m_21255_() || (g == mc.f_91074_
                    ? g.m_150110_().f_35935_ : !g.m_20096_() && !g.m_20069_());
            float h = g.m_20206_();
            // Body cloud; in first person only around the lower body, out of the camera's way.
            int cloud = xyz.fennerix.auren.show.ShowSettings.particles(reduced ? 1 : 3);
            for (int i = 0; i < cloud; i++) {
                // A random angle around the body at a radius of 0.55 to 0.75.
                double a = r.m_188500_() * Math.PI * 2, rr = 0.55 + r.m_188500_() * 0.2;
                double y = r.m_188500_() * (first ? h * 0.45 : h);
                level.m_7106_(new DustParticleOptions(main, 0.7F + r.m_188501_() * 0.5F),
                        g.m_20185_() + Math.cos(a) * rr, g.m_20186_() + y, g.m_20189_() + Math.sin(a) * rr,
                        0, 0.15, 0);
            }
            // Falling streaks of light.
            if (time % (reduced ? 4 : 2) == 0) {
                double a = r.m_188500_() * Math.PI * 2, rr = 0.3 + r.m_188500_() * 0.15;
                level.m_7106_(new DustColorTransitionOptions(main, light, 0.9F),
                        g.m_20185_() + Math.cos(a) * rr, g.m_20186_() + h * (0.3 + r.m_188500_() * 0.5),
                        g.m_20189_() + Math.sin(a) * rr, 0, -0.6, 0);
            }
            // Occasional spark, not shown in first person.
            if (time % (reduced ? 10 : 4) == 0 && !first) {
                level.m_7106_(ParticleTypes.f_123810_,
                        g.m_20185_() + (r.m_188500_() - 0.5) * 0.6, g.m_20186_() + h * 0.6,
                        g.m_20189_() + (r.m_188500_() - 0.5) * 0.6, (r.m_188500_() - 0.5) * 0.06,
                        0.02 + r.m_188500_() * 0.03, (r.m_188500_() - 0.5) * 0.06);
            }
            if (aloft) {
                // Trail while airborne.
                int cling = xyz.fennerix.auren.show.ShowSettings.particles(reduced ? 1 : 3);
                for (int i = 0; i < cling; i++)
                    level.m_7106_(new DustColorTransitionOptions(main, light, 1.3F),
                            g.m_20185_() + (r.m_188500_() - 0.5) * 0.5,
                            g.m_20186_() + r.m_188500_() * h * 0.6,
                            g.m_20189_() + (r.m_188500_() - 0.5) * 0.5, 0, -0.3, 0);
            } else if (g.m_20096_() && time % 20 == (g.m_19879_() & 15)) {
                // Ground ring, staggered per entity.
                int ring = xyz.fennerix.auren.show.ShowSettings.particles(reduced ? 8 : 18);
                for (int i = 0; i < ring; i++) {
                    // Corners are evenly spaced, e.g. 18 points lie 20° apart.
                    double a = i * Math.PI * 2 / ring;
                    level.m_7106_(new DustParticleOptions(main, 1.1F),
                            g.m_20185_() + Math.cos(a) * 0.9, g.m_20186_() + 0.05, g.m_20189_() + Math.sin(a) * 0.9, 0, 0, 0);
                }
            }
        }
    }

    /** Whether the local player is a god according to a fresh list. */
    public static boolean selfActive() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && !stale() && gods.containsKey(player.m_20148_());
    }

    /** Mining cooldown in ticks sent by the server (-1: unknown or not a god). */
    public static int miningCooldown() {
        return selfActive() ? mine : -1;
    }

    private static boolean stale() {
        // An empty list is never stale, so staleness only applies once gods exist.
        return !gods.isEmpty() && System.currentTimeMillis() - heard > 3_500;
    }

    private GodAura() {}
}
