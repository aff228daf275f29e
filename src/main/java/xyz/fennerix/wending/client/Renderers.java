/*
 * Client-side presentation for the mod: it registers GeckoLib renderers for the boss, foe and door
 * entities, a player-model renderer for the Listener, two brass limb meshes and a custom dimension
 * effects object. It also adds a brass overlay layer to every player skin renderer. Per-player
 * limb flags are read from Fx.LIMBS, keyed by each player's m_20148_ value. The Limbs handlers
 * hide the flagged vanilla parts before a player is drawn and unhide all of them afterwards, so
 * that hide and restore pair must run around every draw. The same handlers tint and shorten the
 * fog in the "silence" level and spawn particles around lit lanterns each fifth game tick.
 */
package xyz.fennerix.wending.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import xyz.fennerix.wending.Figures;
import xyz.fennerix.wending.LanternItem;
import xyz.fennerix.wending.LesserFoe;
import xyz.fennerix.wending.Mobs;
import xyz.fennerix.wending.WendingBoss;

public final class Renderers {
    /**
     * Every resource in this file uses the auren_wending namespace; for example rl("silence")
     * gives auren_wending:silence, the id that both sky() registers and inSilence() compares
     * against.
     */
    static ResourceLocation rl(String path) { return new ResourceLocation("auren_wending", path); }

    /**
     * These handlers listen on the mod bus and run on the client only, once during loading, before
     * any entity is drawn.
     */
    @Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // Each map key doubles as the GeckoLib model id, so a key "x" makes
            // DefaultedEntityGeoModel resolve its assets from rl("x").
            for (var entry : Mobs.BOSS.entrySet()) {
                String id = entry.getKey();
                // id is a fresh local on each pass, so each factory lambda keeps its own key. The
                // instance initializer sets the inherited f_114477_ to 1.2 on boss renderers only;
                // foe renderers keep the inherited value.
                e.registerEntityRenderer(entry.getValue().get(), ctx -> new GeoEntityRenderer<WendingBoss>(ctx, new DefaultedEntityGeoModel<>(rl(id))) {
                    { f_114477_ = 1.2f; }
                });
            }
            for (var entry : Mobs.FOE.entrySet()) {
                String id = entry.getKey();
                e.registerEntityRenderer(entry.getValue().get(), ctx -> new GeoEntityRenderer<LesserFoe>(ctx, new DefaultedEntityGeoModel<>(rl(id))));
            }
            // The door tints its whole model with door.colour(), and Color.ofOpaque makes that
            // tint fully opaque whatever alpha bits the colour carries.
            e.registerEntityRenderer(Mobs.DOOR.get(), ctx ->
                new GeoEntityRenderer<Figures.Door>(ctx, new DefaultedEntityGeoModel<>(rl("silence_door"))) {
                    @Override
                    public Color getRenderColor(Figures.Door door, float partialTick, int packedLight) {
                        return Color.ofOpaque(door.colour());
                    }
                });
            e.registerEntityRenderer(Mobs.LISTENER.get(), ListenerRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
            // Both layer locations must be registered here because the BrassLayer constructor
            // fetches them by location when addLayers runs.
            e.registerLayerDefinition(BrassLayer.ARM, BrassLayer::arm);
            e.registerLayerDefinition(BrassLayer.LEG, BrassLayer::leg);
        }

        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void addLayers(EntityRenderersEvent.AddLayers e) {
            // One BrassLayer is added per player skin renderer, and a skin name that yields no
            // renderer is skipped.
            for (String skin : e.getSkins()) {
                PlayerRenderer r = e.getSkin(skin);
                if (r != null) r.m_115326_(new BrassLayer(r, e.getEntityModels()));
            }
        }

        @SubscribeEvent
        public static void sky(RegisterDimensionSpecialEffectsEvent e) {
            e.register(rl("silence"), new SilenceSky());
        }
    }

    /**
     * Draws a Listener with a vanilla player model in two tinted passes, skinned like the player
     * whose id e.of() returns.
     */
    public static final class ListenerRenderer extends EntityRenderer<Figures.Listener> {
        private final PlayerModel<Figures.Listener> model;

        ListenerRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            // The model is baked from ModelLayers.f_171162_ with false as its second constructor
            // argument.
            model = new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false);
        }

        @Override
        public ResourceLocation m_5478_(Figures.Listener e) {
            Minecraft mc = Minecraft.m_91087_();
            // info stays null, and the next line falls back to DefaultPlayerSkin.m_118626_(), if
            // e.of() is empty, if mc.m_91403_() is null or if the lookup itself returns null.
            PlayerInfo info = e.of().map(id -> mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(id)).orElse(null);
            return info == null ? DefaultPlayerSkin.m_118626_() : info.m_105337_();
        }

        @Override
        public void m_7392_(Figures.Listener e, float yaw, float tick, PoseStack pose, MultiBufferSource bufs, int light) {
            pose.m_85836_();
            // The outer push is rotated by 180 minus the entity's m_146908_ value, mirrored with
            // factors -1, -1, 1 and offset by -1.501 on the second axis before any pass is drawn.
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - e.m_146908_()));
            pose.m_85841_(-1f, -1f, 1f);
            pose.m_85837_(0, -1.501d, 0);
            // breathe swings between -0.02 and 0.02 with a period of about 126 ticks, since 2π /
            // 0.05 ≈ 125.7. The next call passes breathe times 20, so when age plus tick is 31.4,
            // sin(1.57) ≈ 1 and the value passed is 0.4.
            float breathe = (float) Math.sin((e.f_19797_ + tick) * 0.05d) * 0.02f;
            model.m_6973_(e, 0f, 0f, e.f_19797_ + tick, 0f, breathe * 20f);
            // The texture is resolved once and shared by both passes.
            ResourceLocation tex = m_5478_(e);
            // The first pass sits in its own nested push, so its 1.06 / 1.03 / 1.06 factors are
            // gone before the second pass. It is drawn white at alpha 0.12 with the constant
            // 0xF000F0 in place of light.
            pose.m_85836_();
            pose.m_85841_(1.06f, 1.03f, 1.06f);
            model.m_7695_(pose, bufs.m_6299_(RenderType.m_110473_(tex)), 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 1f, 1f, 1f, 0.12f);
            pose.m_85849_();
            // The second pass is drawn at the unscaled size, tinted 0.04 / 0.04 / 0.06 at alpha
            // 0.96, and again uses 0xF000F0 rather than light.
            model.m_7695_(pose, bufs.m_6299_(RenderType.m_110473_(tex)), 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0.04f, 0.04f, 0.06f, 0.96f);
            // This pop balances the outer push, so the super call receives the pose exactly as it
            // arrived. Adding a push without a matching pop would shift everything drawn
            // afterwards.
            pose.m_85849_();
            super.m_7392_(e, yaw, tick, pose, bufs, light);
        }
    }

    /** Brass limb overlay driven by the Fx.LIMBS compound. */
    public static final class BrassLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        static final ModelLayerLocation ARM = new ModelLayerLocation(Renderers.rl("brass_arm"), "main");
        static final ModelLayerLocation LEG = new ModelLayerLocation(Renderers.rl("brass_leg"), "main");
        /**
         * One texture serves both meshes, and each mesh declares a 32 by 32 texture size.
         */
        static final ResourceLocation TEX = Renderers.rl("textures/entity/placeholder_brasswork.png");

        /**
         * Both parts are the "limb" children of the baked ARM and LEG layers; their positions are
         * copied from the parent model at draw time.
         */
        final ModelPart arm;
        final ModelPart leg;

        @SuppressWarnings("unchecked")
        BrassLayer(PlayerRenderer parent, EntityModelSet models) {
            super(parent);
            arm = models.m_171103_(ARM).m_171324_("limb");
            leg = models.m_171103_(LEG).m_171324_("limb");
        }

        /**
         * The arm mesh has three boxes on the "limb" child, each placed after its texture offset
         * (0,0, 12,0, 0,14): a 3x10x3 shaft from y -2, a 4x4x4 block from y 7 and a 4.4x3x4.4
         * collar from y -2.5.
         */
        static LayerDefinition arm() {
            MeshDefinition m = new MeshDefinition();
            m.m_171576_().m_171599_("limb", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -2, -1.5f, 3, 10, 3)
                .m_171514_(12, 0).m_171481_(-2, 7, -2, 4, 4, 4)
                .m_171514_(0, 14).m_171481_(-2.2f, -2.5f, -2.2f, 4.4f, 3, 4.4f),
                PartPose.f_171404_);
            return LayerDefinition.m_171565_(m, 32, 32);
        }

        /**
         * The leg mesh starts its shaft at y 0 rather than -2, with a 4x3x5 block from y 9 and a
         * thinner collar from y 4.5.
         */
        static LayerDefinition leg() {
            MeshDefinition m = new MeshDefinition();
            m.m_171576_().m_171599_("limb", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, 0, -1.5f, 3, 10, 3)
                .m_171514_(12, 0).m_171481_(-2, 9, -2.5f, 4, 3, 5)
                .m_171514_(0, 14).m_171481_(-2.2f, 4.5f, -2.2f, 4.4f, 2, 4.4f),
                PartPose.f_171404_);
            return LayerDefinition.m_171565_(m, 32, 32);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void m_6494_(PoseStack pose, MultiBufferSource bufs, int light, AbstractClientPlayer p,
                            float ls, float lsa, float tick, float age, float yaw, float pitch) {
            CompoundTag limbs = Fx.LIMBS.get(p.m_20148_());
            // A player with no Fx.LIMBS entry gets no overlay at all.
            if (limbs == null) return;
            PlayerModel<AbstractClientPlayer> m = (PlayerModel<AbstractClientPlayer>) m_117386_();
            VertexConsumer vc = bufs.m_6299_(RenderType.m_110458_(TEX));
            // At most one brass arm is drawn: it needs brassArm plus offhand or arm_main, and
            // arm_main wins when both are set. With offhand true, arm_main false and brassArm
            // true, the arm copies its pose from f_102811_'s counterpart, f_102812_, the same part
            // pre() hides for offhand.
            if ((limbs.m_128471_("offhand") || limbs.m_128471_("arm_main")) && limbs.m_128471_("brassArm")) {
                arm.m_104315_(limbs.m_128471_("arm_main") ? m.f_102811_ : m.f_102812_);
                arm.m_104301_(pose, vc, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
            }
            // The leg needs both leg and brassLeg and follows f_102814_, the part pre() hides for
            // "leg".
            if (limbs.m_128471_("leg") && limbs.m_128471_("brassLeg")) {
                leg.m_104315_(m.f_102814_);
                leg.m_104301_(pose, vc, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
            }
        }
    }

    /** Hides replaced limbs, colours the fog and spawns lantern particles. */
    @Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT)
    public static final class Limbs {
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre e) {
            CompoundTag limbs = Fx.LIMBS.get(e.getEntity().m_20148_());
            if (limbs == null) return;
            // The renderer's model is shared by every player it draws, so the parts hidden here
            // would stay hidden for the next player without post().
            PlayerModel<AbstractClientPlayer> m = (PlayerModel<AbstractClientPlayer>) e.getRenderer().m_7200_();
            // Each flag hides a pair of parts: offhand hides f_102812_ and f_103374_, arm_main
            // hides f_102811_ and f_103375_, and leg hides f_102814_ and f_103376_.
            if (limbs.m_128471_("offhand")) { m.f_102812_.f_104207_ = false; m.f_103374_.f_104207_ = false; }
            if (limbs.m_128471_("arm_main")) { m.f_102811_.f_104207_ = false; m.f_103375_.f_104207_ = false; }
            if (limbs.m_128471_("leg")) { m.f_102814_.f_104207_ = false; m.f_103376_.f_104207_ = false; }
        }

        @SubscribeEvent
        public static void post(RenderPlayerEvent.Post e) {
            // All six parts are reset on every draw, even for players without flags. This lets
            // pre() return early without restoring anything itself.
            PlayerModel<AbstractClientPlayer> m = (PlayerModel<AbstractClientPlayer>) e.getRenderer().m_7200_();
            m.f_102812_.f_104207_ = true;
            m.f_103374_.f_104207_ = true;
            m.f_102811_.f_104207_ = true;
            m.f_103375_.f_104207_ = true;
            m.f_102814_.f_104207_ = true;
            m.f_103376_.f_104207_ = true;
        }

        /** White fog inside the Silence, near-black while hushed. */
        @SubscribeEvent
        public static void fogColour(ViewportEvent.ComputeFogColor e) {
            // The silence level takes priority over Fx.hush; outside both, the colour already
            // computed for the event passes through unchanged.
            if (inSilence()) {
                e.setRed(1f); e.setGreen(1f); e.setBlue(1f);
            } else if (Fx.hush) {
                e.setRed(0.02f); e.setGreen(0.02f); e.setBlue(0.03f);
            }
        }

        @SubscribeEvent
        public static void fog(ViewportEvent.RenderFog e) {
            if (inSilence()) {
                e.setNearPlaneDistance(2f);
                e.setFarPlaneDistance(28f);
                // Forge applies the changed near and far distances only when this event is
                // cancelled, so the distances of 2 and 28 need this line.
                e.setCanceled(true);
            }
        }

        /** Dust motes around filled or relic lanterns held by nearby players. */
        @SubscribeEvent
        public static void lanterns(TickEvent.ClientTickEvent e) {
            Minecraft mc = Minecraft.m_91087_();
            // The handler acts only at the END phase, with a level present, while mc.m_91104_() is
            // false and when m_46467_() is a multiple of 5, so particles come at most once per
            // five of those ticks.
            if (e.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.m_91104_() || mc.f_91073_.m_46467_() % 5 != 0) return;
            for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
                // Players whose m_20280_ against the local player exceeds 1024 are skipped.
                if (p.m_20280_(mc.f_91074_) > 1024) continue;
                for (InteractionHand hand : InteractionHand.values()) {
                    if (!(p.m_21120_(hand).m_41720_() instanceof LanternItem)) continue;
                    // An ordinary lantern needs a "fill" above zero, while a relic emits particles
                    // even when empty.
                    if (p.m_21120_(hand).m_41784_().m_128451_("fill") <= 0 && !((LanternItem) p.m_21120_(hand).m_41720_()).relic()) continue;
                    // right is true for the main hand when the main arm is RIGHT, or for the off
                    // hand when the main arm is LEFT. Right gives side -0.35 and left gives +0.35.
                    boolean right = hand == InteractionHand.MAIN_HAND ? p.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT : p.m_5737_() == net.minecraft.world.entity.HumanoidArm.LEFT;
                    double side = right ? -0.35d : 0.35d;
                    double rad = Math.toRadians(p.f_20883_);
                    // The sideways offset is turned by f_20883_ degrees; with f_20883_ = 0 and the
                    // right hand, the point is the player's position plus (-0.35, 0.75, 0).
                    Vec3 at = p.m_20182_().m_82520_(Math.cos(rad) * side, 0.75d, Math.sin(rad) * side);
                    // Own lantern uses the assigned colour; other players' use a fixed amber.
                    int colour = p == mc.f_91074_ ? Client.data.m_128451_("colour") : 0xE8A23A;
                    // The dust uses size 0.6 and rises at 0.02, and the second particle at the
                    // same point rises at 0.005.
                    mc.f_91073_.m_7106_(new DustParticleOptions(Fx.rgb(colour), 0.6f), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.02d, 0);
                    mc.f_91073_.m_7106_(ParticleTypes.f_175834_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.005d, 0);
                }
            }
        }

        static boolean inSilence() {
            Minecraft mc = Minecraft.m_91087_();
            // Returns false when there is no level, otherwise compares the level's
            // m_46472_().m_135782_() with auren_wending:silence.
            return mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().equals(Renderers.rl("silence"));
        }
    }

    /** Sky effects for the Silence: white fog colour, foggy everywhere, no sunrise colours. */
    static final class SilenceSky extends DimensionSpecialEffects {
        SilenceSky() { super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, true, true); }
        @Override public Vec3 m_5927_(Vec3 color, float brightness) { return new Vec3(1d, 1d, 1d); }
        @Override public boolean m_5781_(int x, int y) { return true; }
        @Override public float[] m_7518_(float timeOfDay, float partialTicks) { return null; }
    }

    /**
     * Renderers only groups static helpers and nested classes, so it is never created.
     */
    private Renderers() {}
}
