/*
 * Builds a hanging five-part tail mesh, registers it, and adds a layer holding the baked model to
 * every player renderer. Each frame, the showing check gates two things: the layer's drawing and
 * the pre-render hook that turns off four parts of the player model. The post-render hook always
 * turns those parts back on. The layer animates by writing f_104203_ on each segment just before
 * drawing. registerLayer must run before addLayers can bake the mesh under LAYER.
 */
package xyz.fennerix.auren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;

/**
 * A merfolk tail drawn on the player model while the player is in water. It sways strongly
 * when swimming and gently otherwise, and the native legs are hidden while it shows.
 */
public final class MerfolkTail {
    private MerfolkTail() {}

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("auren", "merfolk_tail"), "main");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("auren", "textures/entity/merfolk_tail.png");

    /** Four tapering segments and a fluke, each hanging from the one above it so it can sway
     *  on its own. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Each child's pivot sits at its parent's lower edge. t1 is 5 tall, so t2 starts 5 below;
        // t2 is 5 tall, t3 is 4 and t4 is 3, which sets the next offsets. Boxes are centred on x
        // and z, so t1 spans -4 to 4, and the widths narrow 8, 7, 5, 3 before the 12-wide fluke.
        PartDefinition t1 = root.m_171599_("t1", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 5.0F, 4.0F), PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        PartDefinition t2 = t1.m_171599_("t2", CubeListBuilder.m_171558_()
                .m_171514_(24, 0).m_171481_(-3.5F, 0.0F, -1.75F, 7.0F, 5.0F, 3.5F), PartPose.m_171419_(0.0F, 5.0F, 0.0F));
        PartDefinition t3 = t2.m_171599_("t3", CubeListBuilder.m_171558_()
                .m_171514_(0, 10).m_171481_(-2.5F, 0.0F, -1.25F, 5.0F, 4.0F, 2.5F), PartPose.m_171419_(0.0F, 5.0F, 0.0F));
        PartDefinition t4 = t3.m_171599_("t4", CubeListBuilder.m_171558_()
                .m_171514_(16, 10).m_171481_(-1.5F, 0.0F, -0.75F, 3.0F, 3.0F, 1.5F), PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        t4.m_171599_("fluke", CubeListBuilder.m_171558_()
                .m_171514_(0, 20).m_171481_(-6.0F, 0.0F, -0.5F, 12.0F, 5.0F, 1.0F), PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** True when the tail should show: in water, and the player has a tail. */
    static boolean showing(AbstractClientPlayer player) {
        // Both conditions are checked again on every call, so the tail and the hidden parts follow
        // the player frame by frame. ClientRaces.hasTail is keyed by the value of m_20148_.
        return player.m_20069_() && ClientRaces.hasTail(player.m_20148_());
    }

    /** Registers the model alongside the mod's others. */
    public static void registerLayer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, MerfolkTail::createLayer);
    }

    /** One tail layer on each player renderer. */
    @SuppressWarnings("unchecked")
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // One baked part tree is shared by the layers on every skin's renderer. That is why render
        // rewrites all five angles before each draw instead of keeping animation state per player.
        ModelPart baked = event.getEntityModels().m_171103_(LAYER);
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new Layer((RenderLayerParent) renderer, baked));
            }
        }
    }

    /** Hide the native legs while the tail holds the space, or trousers poke out through the fluke. */
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || !showing(player)) {
            return;
        }
        // The renderer's model is reused for every player it draws, so these four flags stay false
        // until onRenderPost sets them back.
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        model.f_102814_.f_104207_ = false;
        model.f_102813_.f_104207_ = false;
        model.f_103376_.f_104207_ = false;
        model.f_103377_.f_104207_ = false;
    }

    /** Give the legs back for the next player drawn. */
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // There is no showing check here. Setting the flags true every time means a player without
        // a tail, drawn next by the same renderer, gets its parts back, and it has nothing to undo
        // when Pre returned early.
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        model.f_102814_.f_104207_ = true;
        model.f_102813_.f_104207_ = true;
        model.f_103376_.f_104207_ = true;
        model.f_103377_.f_104207_ = true;
    }

    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private final ModelPart root;
        private final ModelPart t1, t2, t3, t4, fluke;

        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, ModelPart root) {
            super(parent);
            this.root = root;
            // The lookups must follow createLayer's nesting and names exactly: t2 is a child of
            // t1, not of root, and so on down to the fluke.
            this.t1 = root.m_171324_("t1");
            this.t2 = t1.m_171324_("t2");
            this.t3 = t2.m_171324_("t3");
            this.t4 = t3.m_171324_("t4");
            this.fluke = t4.m_171324_("fluke");
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                  AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                                  float partialTick, float ageInTicks, float headYaw, float headPitch) {
            if (!showing(player)) {
                return;
            }
            // Swimming swings strongly; otherwise the tail barely stirs.
            float speed = player.m_6069_() ? 0.45F : 0.2F;
            float amp = player.m_6069_() ? 0.35F : 0.15F;
            float a = ageInTicks * speed;
            // Each segment's input lags the one above by another 0.8, and its multiplier grows
            // from 0.5 to 1.6, so the swing travels down the tail and is widest at the fluke. With
            // m_6069_ true and ageInTicks 10, a is 4.5, the fluke's input is 1.3 and its
            // multiplier is 0.35 × 1.6 = 0.56.
            t1.f_104203_ = Mth.m_14031_(a) * amp * 0.5F;
            t2.f_104203_ = Mth.m_14031_(a - 0.8F) * amp;
            t3.f_104203_ = Mth.m_14031_(a - 1.6F) * amp * 1.2F;
            t4.f_104203_ = Mth.m_14031_(a - 2.4F) * amp * 1.4F;
            fluke.f_104203_ = Mth.m_14031_(a - 3.2F) * amp * 1.6F;

            // The tail root is drawn after m_104299_ applies f_102810_'s transform from the parent
            // model, so the tail follows that part. The push and pop around it return the pose
            // stack to its earlier depth.
            pose.m_85836_();
            m_117386_().f_102810_.m_104299_(pose);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
            root.m_104301_(pose, vc, light, LivingEntityRenderer.m_115338_(player, 0.0F));
            pose.m_85849_();
        }
    }

}
