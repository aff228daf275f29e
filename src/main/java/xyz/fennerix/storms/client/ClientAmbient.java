/*
 * Turns the latest server ambience packet into client effects. received stores a target packet,
 * and each end-of-tick eases the smoothed sea, fog and omen values toward it, then runs gusts and,
 * when riding a boat in water, a wind push, spray and a hull sound. The fog, fog colour and camera
 * handlers read those smoothed values every frame, so each effect fades in and out instead of
 * jumping. All state is static and shared by these handlers; register must run once to hook them
 * to the event bus, and the tick handler zeroes everything whenever no player or world is present.
 */
package xyz.fennerix.storms.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import xyz.fennerix.storms.AurenStorms;
import xyz.fennerix.storms.net.AmbientPacket;
import xyz.fennerix.storms.weder.WederClientConfig;

/**
 * Client-side ambience from the server's relayed state: spray and hull sounds while on a boat,
 * a wind push on the boat, gusts under an omen sky, fog and fog tint, and a slow camera roll.
 * All scaled by the server's values. The roll is a client camera offset (like view bob): it
 * never touches the player's rotation.
 */
public final class ClientAmbient {

    private ClientAmbient() {
    }

    /**
     * Target values only; smoothing reads this every tick, so a new packet takes effect gradually.
     */
    private static AmbientPacket now = new AmbientPacket(0, 0, 0, 0, 0, 0, 0);

    /** Smoothed copies of the server's values. */
    private static float sea;
    private static float fog;
    private static float omen;
    /**
     * Ticks until the next hull sound; starting at 0 makes the first one play on the first
     * qualifying boat tick.
     */
    private static int soundIn;
    /** The closest the fog pulls the far plane in. */
    private static final float FOG_SIGHT = 16f;

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(ClientAmbient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientAmbient::onCamera);
        MinecraftForge.EVENT_BUS.addListener(ClientAmbient::onFog);
        MinecraftForge.EVENT_BUS.addListener(ClientAmbient::onFogColour);
    }

    /** Terrain fog in open air: the far plane is pulled toward FOG_SIGHT as fog rises. */
    private static void onFog(ViewportEvent.RenderFog event) {
        if (fog < 0.02F || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) {
            return;
        }
        // Only ever pulls the far plane in; a tighter vanilla fog is left alone.
        float far = event.getFarPlaneDistance();
        if (far <= FOG_SIGHT) {
            return;
        }
        // Lerps by fog from the vanilla distances: with fog 0.5 and a far plane of 192, far
        // becomes 104 and near is halved toward 0. Cancelling the event is what makes Forge apply
        // the changed distances.
        event.setFarPlaneDistance(Mth.m_14179_(fog, far, FOG_SIGHT));
        event.setNearPlaneDistance(Mth.m_14179_(fog, event.getNearPlaneDistance(), 0));
        event.setCanceled(true);
    }

    /** An omen reddens the fog colour around dusk and dawn and tints it warm by day; fog then
     * pulls the colour toward grey. */
    private static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Only when the camera is in open air.
        if (event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        if (omen >= 0.1F && Minecraft.m_91087_().f_91073_ != null) {
            long t = Minecraft.m_91087_().f_91073_.m_46468_() % 24000;
            // Day is a dusk weight: it peaks at 1 on tick 12650 and falls linearly to 0 at 11500
            // and 13800, so tick 12075 gives 0.5. A second peak sits at 23100 with a 900-tick
            // half-width, and ticks 0 to 300 weigh from 0.25 down to 0.
            float day = (t >= 11500 && t <= 13800) ? 1 - Math.abs(t - 12650) / 1150F
                    : (t >= 22200) ? 1 - Math.abs(t - 23100) / 900F
                    : (t <= 300) ? 1 - (t + 900) / 1200F : 0;
            day = Mth.m_14036_(day, 0, 1);
            float heat = omen * day;
            // Brew tints only before tick 12000, and only away from the dusk peak. With omen 1 at
            // tick 12650, heat is 1: red +0.35, green -0.08, blue -0.2. At tick 6000, heat is 0
            // and brew is 0.35, so red moves only +0.014, green -0.0035 and blue -0.049.
            float brew = omen * (1 - day) * (t < 12000 ? 0.35F : 0F);
            r = Mth.m_14036_(r + heat * 0.35F + brew * 0.04F, 0, 1);
            g = Mth.m_14036_(g - heat * 0.08F - brew * 0.01F, 0, 1);
            b = Mth.m_14036_(b - heat * 0.20F - brew * 0.14F, 0, 1);
        }
        if (fog < 0.02F) {
            event.setRed(r);
            event.setGreen(g);
            event.setBlue(b);
            return;
        }
        // Desaturate toward a flat overcast grey.
        float grey = (r + g + b) / 3 * 0.92F + 0.05F;
        float k = fog * 0.75F;
        event.setRed(Mth.m_14179_(k, r, grey));
        event.setGreen(Mth.m_14179_(k, g, grey));
        event.setBlue(Mth.m_14179_(k, b, grey * 1.03F));
    }

    public static float sea() {
        return sea;
    }

    public static float fog() {
        return fog;
    }

    public static float omen() {
        return omen;
    }

    public static AmbientPacket last() {
        return now;
    }

    public static void received(AmbientPacket p) {
        now = p;
        AurenStorms.LOG.debug("Weder ambient: sea {} fog {} omen {}", p.sea(), p.fog(), p.omen());
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; handling only END keeps smoothing at one step per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            // Logout or world unload: smoothed state must not leak into the next server.
            now = new AmbientPacket(0, 0, 0, 0, 0, 0, 0);
            omen = fog = sea = 0;
            return;
        }
        // Paused: ambience waits too.
        if (mc.m_91104_()) {
            return;
        }
        // Exponential easing: sea closes 5% of the gap per tick, fog and omen 2%. Rising from 0
        // toward 1, after 20 ticks sea is about 0.64 and fog about 0.33.
        sea += (now.sea() - sea) * 0.05F;
        fog += (now.fog() - fog) * 0.02F;
        omen += (now.omen() - omen) * 0.02F;
        // Gusts run before the boat check, so they also play on land.
        gusts(mc, player);
        if (sea < 0.05F || !(player.m_20202_() instanceof Boat boat) || !boat.m_20069_()) {
            return;
        }
        if (boat.m_6109_()) {
            // Adds wind times push times sea to the boat's motion on each qualifying tick, so the
            // push builds up over time rather than being set once.
            boat.m_20256_(boat.m_20184_().m_82520_(
                    now.windX() * now.push() * sea, 0, now.windZ() * now.push() * sea));
        }
        if (!WederClientConfig.SPRAY.get()) {
            return;
        }
        RandomSource random = mc.f_91073_.f_46441_;
        // Up to three drops per tick, each kept with probability sea; at sea 0.2, a single drop
        // appears on about one tick in five.
        int drops = sea > 0.6F ? 3 : sea > 0.3F ? 2 : 1;
        for (int i = 0; i < drops; i++) {
            if (random.m_188501_() > sea) {
                continue;
            }
            // Just upwind of boat and spraying forward.
            double x = boat.m_20185_() - now.windX() * 1.2 + (random.m_188500_() - 0.5) * 2.4;
            double z = boat.m_20189_() - now.windZ() * 1.2 + (random.m_188500_() - 0.5) * 2.4;
            mc.f_91073_.m_7106_(ParticleTypes.f_123769_, x,
                    boat.m_20186_() + 0.5 + random.m_188500_() * 0.6, z,
                    now.windX() * 0.2, 0.1, now.windZ() * 0.2);
            // The second particle appears only in rough water, above 0.5.
            if (sea > 0.5F) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x, boat.m_20186_() + 0.3, z,
                        now.windX() * 0.15, 0.02, now.windZ() * 0.15);
            }
        }
        if (--soundIn <= 0) {
            // The interval shrinks as sea rises: at sea 1 sounds come every 30 to 49 ticks, at sea
            // 0.1 every 84 to 103, and volume runs from 0.2 to 0.8.
            soundIn = (int) (90 - 60 * sea) + random.m_188503_(20);
            mc.f_91073_.m_7785_(boat.m_20185_(), boat.m_20186_(), boat.m_20189_(),
                    SoundEvents.f_11917_, SoundSource.WEATHER,
                    0.2F + 0.6F * sea, 0.5F + random.m_188501_() * 0.2F, false);
        }
    }

    /** Omen gusts: a wind sound and motes carried along the server's wind, under open sky. */
    private static int gustIn = 200;
    /**
     * gustIn counts ticks until the next gust attempt; gustLeft counts the ticks the current gust
     * still emits motes.
     */
    private static int gustLeft;

    private static void gusts(Minecraft mc, LocalPlayer player) {
        if (omen < 0.1F) {
            // Falling below 0.1 ends a gust at once but leaves the countdown where it is.
            gustLeft = 0;
            return;
        }
        RandomSource random = mc.f_91073_.f_46441_;
        if (gustLeft <= 0) {
            if (--gustIn > 0) {
                return;
            }
            // The next wait is set before the sky check, so a gust blocked by cover costs a full
            // interval: 200 to 399 ticks at omen 1, 650 to 849 at omen 0.1.
            gustIn = (int) (700 - 500 * omen) + random.m_188503_(200);
            // Open sky only.
            if (!mc.f_91073_.m_45527_(player.m_20183_().m_7494_())) {
                return;
            }
            // A gust lasts 50 to 89 ticks.
            gustLeft = 50 + random.m_188503_(40);
            mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11886_, SoundSource.WEATHER,
                    0.08F + 0.2F * omen, 0.55F + random.m_188501_() * 0.2F, false);
        }
        gustLeft--;
        // One to four motes per tick (omen 0.5 gives 2, omen 1 gives 4), spawned about six wind
        // units upwind within a 14-block square and drifting with the wind.
        int motes = 1 + (int) (omen * 3);
        for (int i = 0; i < motes; i++) {
            double x = player.m_20185_() - now.windX() * 6f + (random.m_188500_() - 0.5) * 14;
            double z = player.m_20189_() - now.windZ() * 6f + (random.m_188500_() - 0.5) * 14;
            mc.f_91073_.m_7106_(ParticleTypes.f_123790_, x,
                    player.m_20186_() + random.m_188500_() * 4, z,
                    now.windX() * 0.6, 0.02, now.windZ() * 0.6);
        }
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (sea < 0.05F || now.sway() <= 0 || !WederClientConfig.CAMERA_SWAY.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(mc.f_91074_.m_20202_() instanceof Boat boat) || !boat.m_20069_()) {
            return;
        }
        // Time in seconds from the player's tick count plus the partial tick, so the motion stays
        // smooth between ticks.
        double t = (mc.f_91074_.f_19797_ + event.getPartialTick()) / 20;
        // Two sines at different rates keep the roll from looking periodic. Their weights sum to
        // 1, so the peak roll is sway times sea degrees, and pitch peaks at 0.4 of that.
        float roll = (float) (Math.sin(t * 1.3) * 0.7 + Math.sin(t * 0.61 + 1.7) * 0.3)
                * now.sway() * sea;
        float pitch = (float) Math.sin(t * 0.9 + 0.5) * now.sway() * 0.4F * sea;
        // Adds to the event's angles instead of replacing them, so other camera changes survive;
        // pitch is clamped to the vertical limits.
        event.setRoll(event.getRoll() + roll);
        event.setPitch(Mth.m_14036_(event.getPitch() + pitch, -90, 90));
    }
}
