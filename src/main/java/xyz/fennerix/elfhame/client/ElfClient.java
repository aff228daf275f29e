/*
 * Registers the elfhame's client-side look and the crossing effect: a sky effect for the
 * dimension, a humanoid renderer for Fey whose texture and size follow its role, and a handler for
 * the "elf_cross" cue. The handler restarts a shared static countdown, a client-tick listener
 * lowers it, and the fog-colour and sound listeners act only while it is positive. The tick
 * listener also spawns drifting particles around the player in the elfhame unless show settings
 * are reduced.
 */
package xyz.fennerix.elfhame.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import xyz.fennerix.auren.show.client.ShowClient;
import xyz.fennerix.elfhame.ElfContent;
import xyz.fennerix.elfhame.Fey;

/**
 * Elfhame, client: the gloaming sky, the elves' look and the crossing veil, which is
 * fired through the show's keyed-handler map.
 */
public final class ElfClient {

    /**
     * Call once with the mod bus; each call adds another set of Forge-bus listeners, and two tick
     * listeners would lower the shared countdown twice per tick.
     */
    public static void init(IEventBus modBus) {
        // Uses the same id string that the tick listener compares the current dimension against.
        modBus.addListener((RegisterDimensionSpecialEffectsEvent e) ->
                e.register(new ResourceLocation("auren_elfhame", "elfhame"), new Gloaming()));

        // humanoid model on vanilla skins: the phantom texture for the sluagh, alex for the rest
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(ElfContent.FEY.get(),
                        c -> new net.minecraft.client.renderer.entity.HumanoidMobRenderer<Fey,
                                net.minecraft.client.model.HumanoidModel<Fey>>(c,
                                new net.minecraft.client.model.HumanoidModel<>(
                                        c.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171162_)), 0.4f) {
                            @Override
                            public ResourceLocation m_5478_(Fey f) {
                                // role() must be non-null, since equals is called on it; any role
                                // other than exactly "sluagh" gets the alex texture.
                                return new ResourceLocation("minecraft",
                                        f.role().equals("sluagh")
                                                ? "textures/entity/phantom.png"
                                                : "textures/entity/player/wide/alex.png");
                            }

                            // size by role: pixies smallest, brownies and goblins small, royalty large
                            @Override
                            protected void m_7546_(Fey f, com.mojang.blaze3d.vertex.PoseStack ps, float partial) {
                                // A string switch also requires a non-null role; "pixie" gives 0.4
                                // on all three axes, and unknown roles fall to 1.0 so they are
                                // left unchanged.
                                float s = switch (f.role()) {
                                    case "pixie" -> 0.4f;
                                    case "brownie", "goblin" -> 0.6f;
                                    case "queen", "winter_king" -> 1.4f;
                                    default -> 1.0f;
                                };
                                ps.m_85841_(s, s, s);
                            }
                        }));

        // crossing cue: starts a 60-tick veil; "in" records the direction of the crossing
        ShowClient.HANDLERS.put("elf_cross", (net.minecraft.nbt.CompoundTag t) -> {
            // Each cue restarts at 60 even if a crossing is already running, so repeated cues
            // extend the veil.
            crossing = 60;
            crossingIn = t.m_128471_("in");
        });

        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.TickEvent.ClientTickEvent e) -> {
            // Counting only in the END phase gives one decrement per tick, and it happens before
            // the dimension check, so the countdown also expires outside the elfhame.
            if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
            if (crossing > 0) crossing--;
            // ambient motes drifting around the player, in the elfhame only
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // With no level or player loaded there is nothing to place motes around.
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            if (!mc.f_91073_.m_46472_().m_135782_().toString().equals("auren_elfhame:elfhame")) return;
            if (xyz.fennerix.auren.show.ShowSettings.reduced()) return;
            for (int i = 0; i < xyz.fennerix.auren.show.ShowSettings.particles(6); i++) {
                // a scales a random value by 2π into an angle and r puts the mote between 8 and 32
                // blocks out; the last three arguments use a+1.6, about a quarter turn past a, so
                // the motion runs along the ring, not toward the player.
                double a = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2, r = 8 + mc.f_91073_.f_46441_.m_188500_() * 24;
                mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                        mc.f_91074_.m_20185_() + Math.cos(a) * r, mc.f_91074_.m_20186_() + mc.f_91073_.f_46441_.m_188500_() * 3,
                        mc.f_91074_.m_20189_() + Math.sin(a) * r, Math.cos(a + 1.6) * 0.05, 0.01, Math.sin(a + 1.6) * 0.05);
            }
        });
        // crossing veil: tints the fog toward warm gold, strongest halfway through
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.client.event.ViewportEvent.ComputeFogColor e) -> {
                    if (crossing <= 0) return;
                    // u falls from 1 to 0 over the crossing: at crossing 60 k is about 0, at 30 u
                    // is 0.5 and k is 0.8, at 15 k is about 0.57.
                    float u = crossing / 60f, k = (float) Math.sin(u * Math.PI) * 0.8f;
                    // Each channel blends linearly from its current value toward the target (1.0,
                    // 0.82, 0.45) by k.
                    e.setRed(e.getRed() * (1 - k) + 1.0f * k);
                    e.setGreen(e.getGreen() * (1 - k) + 0.82f * k);
                    e.setBlue(e.getBlue() * (1 - k) + 0.45f * k);
                });
        // sounds are muted during the first 40 ticks of a crossing
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.client.event.sound.PlaySoundEvent e) -> {
                    // The null check skips sounds already cleared; setting null drops the sound
                    // for ticks 60 down to 21.
                    if (crossing > 20 && e.getSound() != null) e.setSound(null);
                });
    }

    // crossing ticks left — set by the handler, counted down each client tick, read by the fog and sound listeners
    static int crossing; static boolean crossingIn;
    private ElfClient() {}

    /** The gloaming: no clouds, no sky rendering, a fixed amber fog colour and never foggy. */
    static final class Gloaming extends DimensionSpecialEffects {
        Gloaming() { super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false); }

        @Override
        public Vec3 m_5927_(Vec3 colour, float brightness) {
            // Ignores both arguments, so the colour never varies with its inputs; the veil
            // listener blends from whatever fog colour results.
            return new Vec3(0.92, 0.72, 0.42);
        }

        @Override
        public boolean m_5781_(int x, int y) { return false; }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack ps,
                                 net.minecraft.client.Camera camera, org.joml.Matrix4f proj, boolean isFoggy, Runnable setupFog) {
            // Returning false leaves sky drawing to the default path, which with SkyType.NONE
            // draws no sky.
            return false;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack ps,
                                    double camX, double camY, double camZ, org.joml.Matrix4f proj) {
            // Returning true reports clouds as handled, so the default cloud pass is skipped.
            return true;
        }
    }
}
