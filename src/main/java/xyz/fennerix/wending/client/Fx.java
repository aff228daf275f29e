/*
 * The client's side of the "fx" messages: it keeps what lasts (each player's limb flags, the hush,
 * the weave grid) and draws what passes (a cast's trail to its targets, a ring's turning glyphs).
 * limbs: every entry replaces that player's flags in LIMBS, which the brass layer and the limb
 * hiding read. hush: darkens the fog while on. cast: coloured dust from the caster to each target
 * and to the point, and the formula's sound unless it is quiet. turn: the guessed glyphs as a
 * circle of dust around the ring, steady ones bright, sparks on a discovery and smoke on a botch.
 * weave: the ley strength grid around the viewer, redrawn as motes every half second while on.
 */
package xyz.fennerix.wending.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT)
public final class Fx {
    /** Limb flags by player uuid: offhand, arm_main, leg, brassArm, brassLeg. */
    public static final Map<UUID, CompoundTag> LIMBS = new HashMap<>();
    /** True while an Unremembered walk hushes the world. */
    public static boolean hush;
    /** The last weave grid, or null while the weave is off. */
    static CompoundTag weave;

    public static void receive(CompoundTag t) {
        switch (t.m_128461_("fx")) {
            case "limbs" -> {
                for (Tag e : t.m_128437_("limbs", 10)) {
                    CompoundTag limb = (CompoundTag) e;
                    LIMBS.put(limb.m_128342_("player"), limb);
                }
            }
            case "hush" -> hush = t.m_128471_("on");
            case "weave" -> weave = t.m_128471_("on") ? t : null;
            case "cast" -> cast(t);
            case "turn" -> turn(t);
            default -> { }
        }
    }

    /** An 0xRRGGBB colour as the 0..1 vector dust particles take. */
    public static Vector3f rgb(int colour) {
        return new Vector3f(((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f);
    }

    static void cast(CompoundTag t) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Entity caster = level.m_46003_(t.m_128342_("caster"));
        Vec3 from = caster == null ? null : caster.m_20182_().m_82520_(0, 1.2, 0);
        DustParticleOptions dust = new DustParticleOptions(rgb(t.m_128451_("colour")), 0.8f);
        for (Tag e : t.m_128437_("targets", 10)) {
            CompoundTag v = (CompoundTag) e;
            trail(level, dust, from, new Vec3(v.m_128459_("x"), v.m_128459_("y"), v.m_128459_("z")));
        }
        if (t.m_128441_("px")) trail(level, dust, from, new Vec3(t.m_128459_("px"), t.m_128459_("py"), t.m_128459_("pz")));
        if (from != null && !t.m_128471_("quiet")) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(ResourceLocation.m_135820_(t.m_128461_("sound")));
            if (sound != null) level.m_7785_(from.f_82479_, from.f_82480_, from.f_82481_, sound, SoundSource.PLAYERS, 0.8f, 1f, false);
        }
    }

    /** Dust along the line from {@code from} to {@code to}, or a small burst at {@code to} alone. */
    static void trail(ClientLevel level, DustParticleOptions dust, Vec3 from, Vec3 to) {
        int steps = from == null ? 1 : Math.max(1, Math.min(48, (int) (from.m_82554_(to) * 3)));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from == null ? to : from.m_165921_(to, (double) i / steps);
            level.m_7106_(dust, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.01, 0);
        }
    }

    static void turn(CompoundTag t) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        BlockPos pos = BlockPos.m_122022_(t.m_128454_("pos"));
        int[] glyphs = t.m_128465_("glyphs");
        byte[] steady = t.m_128463_("steady");
        Vector3f colour = rgb(t.m_128451_("colour"));
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 0.1, cz = pos.m_123343_() + 0.5;
        for (int i = 0; i < glyphs.length; i++) {
            double a = i * Math.PI * 2 / glyphs.length;
            boolean bright = i < steady.length && steady[i] == 1;
            level.m_7106_(new DustParticleOptions(colour, bright ? 1.6f : 0.7f + glyphs[i] * 0.05f),
                    cx + Math.cos(a) * 1.2, cy, cz + Math.sin(a) * 1.2, 0, 0.02, 0);
        }
        if (t.m_128461_("grade").equals("DISCOVERY")) {
            for (int i = 0; i < 12; i++) level.m_7106_(ParticleTypes.f_123810_, cx, cy, cz,
                    Math.cos(i * Math.PI / 6) * 0.1, 0.15, Math.sin(i * Math.PI / 6) * 0.1);
        }
        if (t.m_128471_("botch")) {
            for (int i = 0; i < 8; i++) level.m_7106_(ParticleTypes.f_123762_, cx, cy, cz, 0, 0.05, 0);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.phase != TickEvent.Phase.END || weave == null || mc.f_91073_ == null || mc.f_91073_.m_46467_() % 10 != 0) return;
        BlockPos origin = BlockPos.m_122022_(weave.m_128454_("origin"));
        byte[] grid = weave.m_128463_("grid");
        int n = weave.m_128451_("n"), step = weave.m_128451_("step"), half = (n - 1) * step / 2;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int s = i * n + j < grid.length ? grid[i * n + j] : 0;
                if (s <= 0) continue;
                // Stronger lines glow brighter: strength is 64 per unit, up to 127.
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.3f, 0.5f + s / 254f, 1f), 0.4f + s / 127f),
                        origin.m_123341_() - half + i * step + 0.5, origin.m_123342_() + 0.5,
                        origin.m_123343_() - half + j * step + 0.5, 0, 0.01, 0);
            }
        }
        ListTag stones = weave.m_128437_("stones", 4);
        for (Tag stone : stones) {
            BlockPos at = BlockPos.m_122022_(((net.minecraft.nbt.LongTag) stone).m_7046_());
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.m_123341_() + 0.5, at.m_123342_() + 1.5, at.m_123343_() + 0.5, 0, 0.05, 0);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        LIMBS.clear();
        hush = false;
        weave = null;
    }

    private Fx() {}
}
