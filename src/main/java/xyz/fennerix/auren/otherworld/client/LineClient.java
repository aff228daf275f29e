/*
 * Keeps a client-side copy of the line network that a server message sends, and turns it into
 * sound, particles, sky curtains and a pulsing frame at the screen's edge. init registers handlers
 * with ShowClient.HANDLERS. receive rebuilds LINES, KNOTS, STONES, SIPHONS and the settings on
 * every message, while the recoil handler appends to RECOILS under that list's lock. Each client
 * tick, locate first measures the player against every segment and sets the shared nearest,
 * distance, strength and closeness fields, which the heartbeat, sounds and particles then read.
 * render and hud draw from the same static state each frame, and logout, or a message with no
 * lines, stops the looping Hum.
 */
package xyz.fennerix.auren.otherworld.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import xyz.fennerix.auren.otherworld.OwSounds;
import xyz.fennerix.auren.show.ShowSettings;
import xyz.fennerix.auren.show.client.ShowClient;

/**
 * The world receiving the line: the lines themselves drawn as glowing seams,
 * standing stones breathing, the knot singing, the hunt's recoil, and the ward's hum.
 */
@Mod.EventBusSubscriber(modid = "auren", value = Dist.CLIENT)
public final class LineClient {

    /**
     * Everything here is static state and event handlers, so no instance is ever made.
     */
    private LineClient() {}

    /** A line, flattened: [x0,z0, x1,z1, ...] and its measured life. state: 0 held 1 burning 2 slack. */
    record Line(String name, float reach, double[] pts, float health, float tide, int state) {}

    /**
     * pts holds x,z pairs, so a line of n points has 2n entries and n-1 segments; a single point
     * gives no segment at all.
     */
    static final List<Line> LINES = new ArrayList<>();
    /**
     * Each entry is {x, z, cross}, with the message's cross flag stored as 1 or 0 so that a knot
     * fits in one double array.
     */
    static final List<double[]> KNOTS = new ArrayList<>(); // x, z, cross
    /**
     * Stones within the 48*48 bound of the player shed motes in particles.
     */
    static final List<BlockPos> STONES = new ArrayList<>();
    /** Where siphons stand, so the light is drawn toward them. */
    static final List<BlockPos> SIPHONS = new ArrayList<>();
    /**
     * Holds the sense flags read by name throughout (stain, stone, dead, knot, day, water, heat,
     * scale); it is empty until the first lines message replaces it.
     */
    static CompoundTag sense = new CompoundTag();
    /**
     * As static booleans both start false, so nothing is drawn or heard until a message turns them
     * on.
     */
    static boolean visuals, sound;
    /**
     * Picks one of the seven tone multipliers in sounds; any int works, because Math.floorMod
     * wraps it into 0..6.
     */
    static int scale;
    /**
     * Health below this marks a line as dying; receive falls back to 0.3 when a message leaves the
     * key out.
     */
    static float dying = 0.3f;
    /** Recent recoil strikes; a negative age marks a lingering stain. */
    static final List<double[]> RECOILS = new ArrayList<>(); // x, y, z, age
    /**
     * Shared source for particle scatter and for the chance of extra motes.
     */
    static final Random R = new Random();

    /** The player's pull from the nearest line, and where that line lies. */
    public static double strength, closeness, dirX, dirZ, nearX, nearZ;
    /**
     * Starts huge, so no line counts as near before the first locate; locate resets it on every
     * call.
     */
    public static double distance = 1e9;
    /**
     * Null whenever LINES is empty; every reader checks for this before use.
     */
    static Line nearest;
    /**
     * Last tick's strong state, kept so the heartbeat fires only on the tick the player steps onto
     * a strong spot.
     */
    static boolean onStrong;
    /** Ticks left of the pulsing frame at the screen's edge. */
    public static int pulse;
    /**
     * Only one Hum exists at a time; null means no hum is playing and sounds may start a new one.
     */
    static Hum hum;
    /**
     * These count down only inside sounds, so they freeze while sound is off.
     */
    static int toneCooldown, chordCooldown, pressureCooldown;

    /**
     * Registers four message kinds with ShowClient; omen and wild are handled by OmenClient.
     */
    public static void init() {
        ShowClient.HANDLERS.put("lines", LineClient::receive);
        // Each recoil message adds a fresh strike at age 40, plus a lingering stain at the same
        // spot when the stain sense is on.
        ShowClient.HANDLERS.put("recoil", t -> {
            synchronized (RECOILS) {
                RECOILS.add(new double[]{
                        t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"), 40});
                // A lasting stain as well, when sensed.
                if (sense.m_128471_("stain"))
                    RECOILS.add(new double[]{
                            t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"), -200});
            }
        });
        ShowClient.HANDLERS.put("omen", OmenClient::receive);
        ShowClient.HANDLERS.put("wild", OmenClient::wild);
    }

    /**
     * Each message is a full snapshot: every list is cleared and rebuilt rather than merged, so
     * entries missing from a message disappear.
     */
    static void receive(CompoundTag t) {
        LINES.clear();
        for (Tag e : t.m_128437_("lines", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            // The integer points are copied into doubles so the projection and distance maths in
            // locate, particles and render all run in double.
            int[] p = c.m_128465_("pts");
            double[] d = new double[p.length];
            for (int i = 0; i < p.length; i++) d[i] = p[i];
            LINES.add(new Line(c.m_128461_("name"), c.m_128457_("reach"), d,
                    c.m_128457_("health"), c.m_128457_("tide"), c.m_128445_("state")));
        }
        KNOTS.clear();
        for (Tag e : t.m_128437_("knots", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            KNOTS.add(new double[]{c.m_128451_("x"), c.m_128451_("z"), c.m_128471_("cross") ? 1 : 0});
        }
        STONES.clear();
        for (Tag e : t.m_128437_("stones", Tag.TAG_LONG))
            STONES.add(BlockPos.m_122022_(((LongTag) e).m_7046_()));
        SIPHONS.clear();
        for (Tag e : t.m_128437_("siphons", Tag.TAG_LONG))
            SIPHONS.add(BlockPos.m_122022_(((LongTag) e).m_7046_()));
        sense = t.m_128469_("sense");
        scale = t.m_128451_("scale");
        dying = t.m_128441_("dying") ? t.m_128457_("dying") : 0.3f;
        visuals = t.m_128471_("visuals");
        sound = t.m_128471_("sound");
        // tick also stops the hum when LINES is empty, but tick returns early while paused, so
        // stopping it here takes effect at once.
        if (LINES.isEmpty() && hum != null) { hum.done(); hum = null; }
    }

    /**
     * Reports whether the last message carried any line.
     */
    public static boolean any() { return !LINES.isEmpty(); }

    /** Find the line closest to a point and how strongly it pulls there. */
    static void locate(double x, double z) {
        // Resetting before the scan makes sure a stale nearest line from the previous call never
        // survives an empty LINES.
        nearest = null;
        distance = 1e9;
        for (Line l : LINES) {
            // Each step reads two consecutive points; an odd-length array leaves its trailing x
            // unused.
            for (int i = 0; i + 3 < l.pts.length; i += 2) {
                double ax = l.pts[i], az = l.pts[i + 1];
                double bx = l.pts[i + 2], bz = l.pts[i + 3];
                double dx = bx - ax, dz = bz - az;
                double len2 = dx * dx + dz * dz;
                // t is the projection of the point onto the segment as a fraction, clamped to the
                // ends. Example: segment (0,0)-(10,0) and player (4,3) give t 0.4, closest point
                // (4,0), distance 3; player (-5,2) clamps to t 0, giving (0,0) and a distance of
                // about 5.39. A zero-length segment uses its own point.
                double t = len2 == 0 ? 0 : Mth.m_14008_(((x - ax) * dx + (z - az) * dz) / len2, 0, 1);
                double px = ax + t * dx, pz = az + t * dz;
                double d = Math.hypot(x - px, z - pz);
                // Strictly less than, so on a tie the first segment found is kept.
                if (d < distance) {
                    distance = d;
                    nearest = l;
                    nearX = px;
                    nearZ = pz;
                    double len = Math.sqrt(len2);
                    // Unit direction of the winning segment; a zero-length segment falls back to
                    // +x.
                    dirX = len == 0 ? 1 : dx / len;
                    dirZ = len == 0 ? 0 : dz / len;
                }
            }
        }
        // With no lines, all pull is zero and the direction and near-point fields keep their last
        // values.
        if (nearest == null) { strength = 0; closeness = 0; return; }
        // Smoothstep falloff over the line's reach.
        double t = Mth.m_14008_(1 - distance / nearest.reach, 0, 1);
        closeness = t * t * (3 - 2 * t);
        // How strongly the line asks anything of you depends on its condition and tide.
        double tide = 0.8 + 0.4 * nearest.tide;
        if (nearest.state == 1) tide *= 1.5;
        if (nearest.state == 2) tide *= 0.25;
        strength = closeness * nearest.health * tide;
    }

    /** Sense multiplier for volume and particle count; 1 when unset. */
    static float senseScale() { return sense.m_128441_("scale") ? sense.m_128457_("scale") : 1; }

    /**
     * Lines under 0.05 health are silent and unseen unless the dead sense is on.
     */
    static boolean dead(Line l) { return l.health < 0.05f; }

    /** Below the dying threshold sent by the server. */
    static boolean dyingLine(Line l) { return l.health < dying; }

    /**
     * Takes the value m_46942_(1) returns and measures how far it lies from 0.5; that distance
     * must be under 0.32 to count and ramps over 0.08. Example: distance 0.30 gives 0.25, while
     * 0.24 or less gives 1.
     */
    static float nightness(Level level) {
        float sun = level.m_46942_(1);
        // Ramps up to 1 as the sun angle nears midnight.
        float dev = Math.abs(sun - 0.5f);
        return Mth.m_14036_((0.32f - dev) / 0.08f, 0, 1);
    }

    /**
     * Runs at END phase, in this order: locate first, so that the heartbeat, sounds and particles
     * all read this tick's nearest line.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, or while paused, nothing runs and pulse stops decaying.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        // Away from the single dimension checked here, or with no lines, the hum stops and nothing
        // below runs, HazelClient.tick included.
        if (LINES.isEmpty() || mc.f_91073_.m_46472_() != Level.f_46428_) {
            if (hum != null) { hum.done(); hum = null; }
            return;
        }
        LocalPlayer p = mc.f_91074_;
        locate(p.m_20185_(), p.m_20189_());
        // hud reads this counter each frame, so the frame fades out over the remaining ticks.
        if (pulse > 0) pulse--;

        // Stepping onto a strong spot: a heartbeat and the screen-edge pulse.
        boolean strongNow = nearest != null && distance < 3 && strength > 0.6;
        // Edge-triggered: standing on the spot keeps strongNow true without firing again, and
        // leaving and returning fires once more.
        if (strongNow && !onStrong) {
            // 30 matches the divisor in hud, so the frame's brightness rises and falls across
            // exactly these ticks.
            pulse = 30;
            if (sound) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    OwSounds.get("line.heartbeat"), 0.9f, 0.8f));
        }
        onStrong = strongNow;

        if (sound) {
            sounds(mc);
        } else if (hum != null) {
            hum.target = 0;
        }
        if (visuals) {
            particles(mc);
        }
        HazelClient.tick(mc);
    }

    static void sounds(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        // The sky check at the player's block decides whether the hum is muffled.
        boolean sky = mc.f_91073_.m_45527_(p.m_20183_());
        // Example: strength 0.8 with sense scale 1 gives 0.4; under cover without the stone sense
        // that drops to 0.08.
        float vol = (float) (strength * 0.5 * senseScale());
        // Muffled under cover unless stone is sensed.
        if (!sky && !sense.m_128471_("stone")) vol *= 0.2f;
        // Dead lines are silent without the dead sense.
        if (nearest != null && dead(nearest) && !sense.m_128471_("dead")) vol = 0;

        // The 0.02 floor keeps a near-silent hum from being started; once it plays, it follows
        // target and fades itself out.
        if (hum == null && vol > 0.02f) {
            hum = new Hum();
            mc.m_91106_().m_120367_(hum);
        }
        if (hum != null) {
            hum.target = vol;
            hum.outOfTune = nearest != null && dyingLine(nearest);
            // Dropping the reference once m_7801_ reports true lets a later tick above the floor
            // start a fresh Hum.
            if (hum.m_7801_()) hum = null;
        }

        if (toneCooldown > 0) toneCooldown--;
        // A tone plays at most once every 80 ticks, and only while within 3 blocks of a line that
        // isn't dying.
        if (nearest != null && distance < 3 && !dyingLine(nearest) && toneCooldown == 0) {
            toneCooldown = 80;
            // Pitch off the scale step.
            float[] steps = {1f, 1.122f, 1.26f, 1.335f, 1.498f, 1.682f, 1.888f};
            // The multiplier is scaled by 0.5. Example: scale 9 wraps to index 2, giving 1.26 *
            // 0.5 = 0.63; scale -1 wraps to index 6.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(OwSounds.get("line.tone"),
                    0.5f * steps[Math.floorMod(scale, 7)], 0.25f));
        }

        // Both counters tick here even when no knot is near.
        if (chordCooldown > 0) chordCooldown--;
        if (pressureCooldown > 0) pressureCooldown--;
        // The cooldowns are shared by all knots, so two close knots still give only one chord per
        // 160 ticks.
        for (double[] k : KNOTS) {
            double d = Math.hypot(k[0] - p.m_20185_(), k[1] - p.m_20189_());
            if (d < 16 && chordCooldown == 0) {
                chordCooldown = 160;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        OwSounds.get("knot.chord"), 1f, 0.35f));
            }
            // With the knot sense, a distant knot is felt as pressure.
            if (sense.m_128471_("knot") && d < 160 && d > 16 && pressureCooldown == 0) {
                // Loudness falls with distance: a knot 40 blocks away gives 0.5 * 0.75 = 0.375.
                // Inside 16 blocks the chord plays instead, and beyond 160 nothing is heard.
                pressureCooldown = 600;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        OwSounds.get("knot.pressure"), 0.6f, (float) (0.5 * (1 - d / 160))));
                // Math.max raises a short pulse to 12 ticks but never shortens one already
                // running.
                pulse = Math.max(pulse, 12);
            }
        }
    }

    /** The particle budget per tick, as the show settings allow. */
    static int budget() { return ShowSettings.particles(24); }

    /**
     * The budget is shared by every line segment and then the knots, in that order; stone motes
     * and recoil stains do not draw on it.
     */
    static void particles(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        LocalPlayer p = mc.f_91074_;
        float night = nightness(level);
        boolean day = sense.m_128471_("day");
        int budget = budget();

        for (Line l : LINES) {
            if (l.state == 2) continue; // a slack line shows nothing
            boolean isDead = dead(l), isDying = dyingLine(l);
            if (isDead && !sense.m_128471_("dead")) continue;
            // shown is the nightness, raised to at least 0.6 when the day sense is on.
            float shown = Math.max(night, day ? 0.6f : 0);
            for (int i = 0; i + 3 < l.pts.length && budget > 0; i += 2) {
                double ax = l.pts[i], az = l.pts[i + 1];
                double bx = l.pts[i + 2], bz = l.pts[i + 3];
                double dx = bx - ax, dz = bz - az;
                double len = Math.hypot(dx, dz);
                // Segments under one block are skipped, which also keeps the unit vector clear of
                // dividing by a near-zero length.
                if (len < 1) continue;
                double ux = dx / len, uz = dz / len;
                // Nearest point along this segment; only paint segments near the player.
                double t = Mth.m_14008_((p.m_20185_() - ax) * ux + (p.m_20189_() - az) * uz, 0, len);
                double cx = ax + ux * t, cz = az + uz * t;
                double d = Math.hypot(p.m_20185_() - cx, p.m_20189_() - cz);
                // With nothing shown, only segments within 6 blocks shimmer; otherwise segments
                // within 40 blocks are painted.
                double range = shown > 0 ? 40 : 6;
                if (d > range) continue;
                // Example: budget 24, a held line with health 0.8 and sense scale 1 gives 24 * 0.5
                // * 0.8 = 9.6, so 9 motes. Health under 0.2 counts as 0.2, and at least one mote
                // is always tried.
                int n = Math.max(1, (int) (budget * (l.state == 1 ? 1.0 : 0.5)
                        * Math.max(0.2, l.health) * senseScale()));
                for (int k = 0; k < n && budget > 0; k++, budget--) {
                    // Motes spread 30 blocks either way of the nearest point; those that fall off
                    // the segment are skipped but still spend budget, as ripples do.
                    double along = t + (R.nextDouble() - 0.5) * 60;
                    if (along < 0 || along > len) continue;
                    // (-uz, ux) is perpendicular to the line, so side scatters motes up to 1.5
                    // blocks across it.
                    double side = (R.nextDouble() - 0.5) * 3;
                    double x = ax + ux * along - uz * side;
                    double z = az + uz * along + ux * side;
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z));
                    double py = y + 0.3 + R.nextDouble() * 0.6;
                    if (sense.m_128471_("water")
                            && !level.m_6425_(BlockPos.m_274561_(x, y - 1, z)).m_76178_()) {
                        // Ripples on the water, when sensed.
                        level.m_7106_(ParticleTypes.f_175827_, x, y + 0.05, z, 0, 0.01, 0);
                        continue;
                    }
                    // shown is 0 only at full day without the day sense.
                    if (shown <= 0) {
                        // By day: only a faint shimmer that something is working here.
                        level.m_7106_(ParticleTypes.f_123790_, x, py, z,
                                ux * 0.02, 0.005, uz * 0.02);
                        continue;
                    }
                    // Drift along the line, bent toward nearby siphons.
                    double speed = 0.04 + 0.06 * l.tide + (l.state == 1 ? 0.08 : 0);
                    double vx = ux * speed, vz = uz * speed, vy = 0;
                    // Each siphon within 24 blocks adds a 0.08 pull toward itself, so several
                    // siphons add up.
                    for (BlockPos s : SIPHONS) {
                        double sd = Math.hypot(s.m_123341_() - x, s.m_123343_() - z);
                        if (sd < 24) {
                            vx += (s.m_123341_() - x) / sd * 0.08;
                            vz += (s.m_123343_() - z) / sd * 0.08;
                        }
                    }
                    // Pushed away from fresh recoils.
                    synchronized (RECOILS) {
                        for (double[] r : RECOILS) {
                            if (r[3] <= 0) continue;
                            double rd = Math.hypot(r[0] - x, r[2] - z);
                            if (rd < 8) {
                                vx -= (r[0] - x) / Math.max(1, rd) * 0.2;
                                vz -= (r[2] - z) / Math.max(1, rd) * 0.2;
                            }
                        }
                    }
                    // Colour by condition; dying lines sink and slow.
                    Vector3f colour;
                    // Order of precedence: dead, then dying, then the heat sense, then the normal
                    // tint, whose blue rises with tide.
                    if (isDead) colour = new Vector3f(0.45f, 0.38f, 0.55f);
                    else if (isDying) {
                        colour = new Vector3f(0.55f, 0.55f, 0.55f);
                        vy = -0.03; vx *= 0.3; vz *= 0.3;
                    } else if (sense.m_128471_("heat"))
                        // The heat sense tints the line orange.
                        colour = new Vector3f(1.0f, 0.55f, 0.25f);
                    else colour = new Vector3f(0.85f, 0.9f, 0.55f + 0.3f * l.tide);
                    // Example: health 1 on a burning line gives 0.9 * 1.4 = 1.26.
                    float size = (float) (0.4 + 0.5 * l.health) * (l.state == 1 ? 1.4f : 1f);
                    level.m_7106_(new DustParticleOptions(colour, size), x, py, z, vx, vy, vz);
                    // Now and then an extra mote near the ground.
                    if (R.nextInt(6) == 0) {
                        if (isDying) {
                            // Brown flakes falling from a dying line.
                            level.m_7106_(new DustParticleOptions(
                                    new Vector3f(0.45f, 0.33f, 0.18f), 0.7f),
                                    x, y + 0.2, z, 0, -0.02, 0);
                        } else level.m_7106_(ParticleTypes.f_175833_, x, y + 0.2, z,
                                vx * 2, 0, vz * 2);
                    }
                    // Extra glints appear only past half nightness, on about one mote in ten.
                    if (!isDying && night > 0.5 && R.nextInt(10) == 0)
                        level.m_7106_(new DustParticleOptions(
                                new Vector3f(0.75f, 1f, 0.3f), 0.5f),
                                x, y + 1 + R.nextDouble(), z, 0, 0.01, 0);
                    // Because && binds tighter than ||, the test on the mote's own block applies
                    // even to dying lines; only the block-below test is gated by !isDying.
                    if (!isDying && level.m_8055_(BlockPos.m_274561_(x, y - 1, z))
                            .m_60713_(Blocks.f_50127_)
                            || level.m_8055_(BlockPos.m_274561_(x, y, z))
                                    .m_60713_(Blocks.f_50125_))
                        if (R.nextInt(3) == 0)
                            level.m_7106_(ParticleTypes.f_123810_, x, y + 0.15, z, 0, 0.002, 0);
                }
            }
        }

        // Three pale motes circling and rising around each nearby knot.
        for (double[] k : KNOTS) {
            // Knots more than 48 blocks away horizontally, or reached after the budget is spent,
            // get no motes.
            double d = Math.hypot(k[0] - p.m_20185_(), k[1] - p.m_20189_());
            if (d > 48 || budget <= 0) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) k[0], (int) k[1]);
            // Three motes sit 120 degrees apart and turn with m_46467_. The radius swings between
            // 1 and 2, and the height climbs from 0 to just under 4 blocks over every 60 units,
            // then resets.
            double spin = level.m_46467_() * 0.15;
            for (int i = 0; i < 3 && budget > 0; i++, budget--) {
                double ang = spin + i * Math.PI * 2 / 3;
                double r = 1.5 + Math.sin(spin * 0.3) * 0.5;
                level.m_7106_(new DustParticleOptions(new Vector3f(0.95f, 0.95f, 0.7f), 0.9f),
                        k[0] + Math.cos(ang) * r, y + (level.m_46467_() % 60) / 15.0,
                        k[1] + Math.sin(ang) * r, 0, 0.03, 0);
            }
        }

        // Motes around nearby standing stones, a different kind when a knot is close.
        for (BlockPos s : STONES) {
            // Each stone within the 48*48 bound emits on about one tick in four.
            if (s.m_123331_(p.m_20183_()) > 48 * 48 || R.nextInt(4) != 0) continue;
            // A knot within 16 blocks of the stone switches it to the other particle kind.
            boolean knot = KNOTS.stream().anyMatch(k -> Math.hypot(
                    k[0] - s.m_123341_(), k[1] - s.m_123343_()) < 16);
            level.m_7106_(knot ? ParticleTypes.f_123810_
                    : ParticleTypes.f_175827_,
                    s.m_123341_() + 0.5 + (R.nextDouble() - 0.5) * 0.9,
                    s.m_123342_() + R.nextDouble() * 2,
                    s.m_123343_() + 0.5 + (R.nextDouble() - 0.5) * 0.9, 0, 0.005, 0);
        }

        // Recoils count down to zero; stains count up to zero while shedding dust.
        synchronized (RECOILS) {
            // A strike lasts 40 calls and a stain 200. Ages move only here inside particles, so
            // with visuals off, strikes and stains stay in the list unchanged.
            for (double[] r : RECOILS) {
                if (r[3] < 0) {
                    // A stain at the wound's foot, outlasting the recoil.
                    level.m_7106_(new DustParticleOptions(new Vector3f(0.5f, 0.1f, 0.1f), 0.6f),
                            r[0] + R.nextGaussian() * 0.3, r[1] + 0.1,
                            r[2] + R.nextGaussian() * 0.3, 0, 0, 0);
                    r[3] += 1;
                    continue;
                }
                r[3] -= 1;
            }
            // Both counts meet at exactly 0 because they move one whole step at a time from whole
            // numbers.
            RECOILS.removeIf(r -> r[3] == 0);
        }
    }

    /** Healthy lines drawn as glowing curtains high in the night sky. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Draws once per frame at the AFTER_WEATHER stage, and not at all under the reduced show
        // setting.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || !visuals || LINES.isEmpty() || ShowSettings.reduced()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Also skipped outside the single dimension checked in tick, or while m_46471_ is true.
        if (level == null || level.m_46472_() != Level.f_46428_ || level.m_46471_()) return;
        float night = nightness(level);
        // Curtains need at least half nightness, a stricter bar than the particles use.
        if (night < 0.5f) return;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // All quads go into one buffer of this render type, flushed once after the loop.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        float time = (level.m_46467_() + e.getPartialTick()) * 0.02f;
        for (Line l : LINES) {
            // Only lines at 0.6 health or more that are neither dying nor slack are drawn.
            if (dyingLine(l) || l.health < 0.6f || l.state == 2) continue;
            // Example: health 0.8 held at full night gives 0.5, so alpha 30; a burning line at
            // full health gives 1.6, so alpha 96.
            float strengthA = (l.health - 0.6f) / 0.4f * night * (l.state == 1 ? 1.6f : 1f);
            for (int i = 0; i + 3 < l.pts.length; i += 2) {
                double ax = l.pts[i], az = l.pts[i + 1];
                double bx = l.pts[i + 2], bz = l.pts[i + 3];
                double len = Math.hypot(bx - ax, bz - az);
                // Segments are split into pieces of about 12 blocks so the height wave can vary
                // along them; a 30-block segment becomes 2 pieces.
                int steps = Math.max(1, (int) (len / 12));
                for (int s = 0; s < steps; s++) {
                    double t0 = (double) s / steps, t1 = (s + 1.0) / steps;
                    double x0 = ax + (bx - ax) * t0, z0 = az + (bz - az) * t0;
                    double x1 = ax + (bx - ax) * t1, z1 = az + (bz - az) * t1;
                    // Pieces whose start lies more than 640 blocks from the camera horizontally
                    // are skipped.
                    if (Math.hypot(x0 - cam.f_82479_, z0 - cam.f_82481_) > 640) continue;
                    // Heights sway between 8 and 28, varying both along the line and over time.
                    float w0 = 18 + 10 * Mth.m_14031_(time + (float) (x0 + z0) * 0.02f);
                    float w1 = 18 + 10 * Mth.m_14031_(time + (float) (x1 + z1) * 0.02f);
                    float base = 190; // well above any ground
                    int alpha = (int) (60 * strengthA);
                    float g = 0.75f + 0.25f * Mth.m_14031_(time * 0.7f + (float) x0 * 0.01f);
                    // Coordinates are made camera-relative before the pose matrix is applied.
                    quad(vc, m, x0 - cam.f_82479_, base - cam.f_82480_, z0 - cam.f_82481_,
                            x1 - cam.f_82479_, base - cam.f_82480_, z1 - cam.f_82481_,
                            w0, w1, 0.3f, g, 0.6f, alpha);
                }
            }
        }
        // Flushes once, after every line has added its quads.
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * The two quads share the middle edge at half height. Alpha is 0 at the base and top and a at
     * the middle, so the colour fades both ways, and the top corners shift toward blue.
     */
    static void quad(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0,
                     double x1, double y1, double z1, float h0, float h1,
                     float r, float g, float b, int a) {
        // Two stacked quads: clear at base and top, brightest in the middle, so the light reads as gas.
        vc.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(r, g, b, 0).m_5752_();
        vc.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, 0).m_5752_();
        vc.m_252986_(m, (float) x1, (float) (y1 + h1 * 0.5), (float) z1)
                .m_85950_(r, g, b, a / 255f).m_5752_();
        vc.m_252986_(m, (float) x0, (float) (y0 + h0 * 0.5), (float) z0)
                .m_85950_(r, g, b, a / 255f).m_5752_();
        vc.m_252986_(m, (float) x0, (float) (y0 + h0 * 0.5), (float) z0)
                .m_85950_(r, g, b, a / 255f).m_5752_();
        vc.m_252986_(m, (float) x1, (float) (y1 + h1 * 0.5), (float) z1)
                .m_85950_(r, g, b, a / 255f).m_5752_();
        vc.m_252986_(m, (float) x1, (float) (y1 + h1), (float) z1)
                .m_85950_(r * 0.6f, g, b * 1.2f, 0).m_5752_();
        vc.m_252986_(m, (float) x0, (float) (y0 + h0), (float) z0)
                .m_85950_(r * 0.6f, g, b * 1.2f, 0).m_5752_();
    }

    /** A pale frame pulsing at the screen's edge. */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        // Nothing is drawn once pulse reaches 0 or under the reduced show setting.
        if (pulse <= 0 || ShowSettings.reduced()) return;
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // u falls from 1 toward 0 as pulse counts down, so the sine starts near 0, peaks at 50
        // when pulse is 15, and fades again.
        float u = pulse / 30f;
        int glow = (int) (50 * Mth.m_14031_(u * (float) Math.PI));
        GuiGraphics g = e.getGuiGraphics();
        for (int i = 0; i < 10; i++) {
            // The glow goes in the top (alpha) byte. Ring i sits 2i pixels in and is dimmer: with
            // glow 50, ring 0 gets 50 and ring 5 gets 25.
            int c = ((int) (glow * (10 - i) / 10f)) << 24 | 0xe8e0b0;
            // The four calls draw the top, bottom, left and right bands of each ring.
            g.m_280509_(i * 2, i * 2, w - i * 2, i * 2 + 2, c);
            g.m_280509_(i * 2, h - i * 2 - 2, w - i * 2, h - i * 2, c);
            g.m_280509_(i * 2, i * 2, i * 2 + 2, h - i * 2, c);
            g.m_280509_(w - i * 2 - 2, i * 2, w - i * 2, h - i * 2, c);
        }
    }

    /**
     * Leaves sense, the settings and RECOILS as they are; the next lines message overwrites the
     * settings.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        LINES.clear();
        KNOTS.clear();
        STONES.clear();
        SIPHONS.clear();
        if (hum != null) { hum.done(); hum = null; }
    }

    /** The looping ward hum, following the nearest line's strength. */
    static final class Hum extends AbstractTickableSoundInstance {
        /**
         * Set by sounds each tick; m_7788_ eases toward it.
         */
        float target;
        boolean outOfTune;
        /**
         * Counts m_7788_ calls and drives both the breathing and the pitch waver.
         */
        int age;

        Hum() {
            super(OwSounds.get("line.hum"), SoundSource.AMBIENT, SoundInstance.m_235150_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // f_119573_ starts at 0.01 and is eased toward target in m_7788_, so the hum fades in.
            this.f_119573_ = 0.01f;
            this.f_119582_ = true;
        }

        /**
         * Lets LineClient end the hum from outside.
         */
        void done() { m_119609_(); }

        /**
         * Example: target 0.4 with beat 1 takes f_119573_ from 0.01 to 0.0295 in one call, closing
         * 5% of the gap each time.
         */
        @Override
        public void m_7788_() {
            age++;
            // A slow breath in the volume.
            float beat = 0.85f + 0.15f * Mth.m_14031_(age * 0.08f);
            f_119573_ = Mth.m_14179_(0.05f, f_119573_, target * beat);
            // A dying line wavers off pitch.
            f_119574_ = outOfTune ? 0.47f + 0.02f * Mth.m_14031_(age * 0.3f) : 0.5f;
            // Stops itself only once target is near zero and the eased value has faded under
            // 0.005, so it never cuts off abruptly.
            if (target <= 0.01f && f_119573_ < 0.005f) m_119609_();
        }
    }
}
