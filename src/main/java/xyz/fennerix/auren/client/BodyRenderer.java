/*
 * Draws a body entity as a player-shaped humanoid with an armour layer. The constructor builds
 * both arm variants up front and registers the layer once. Each draw then swaps the renderer's
 * model field before handing off to the parent. The texture lookup asks ClientSkins first and
 * otherwise falls back to a default skin chosen from the entity's m_20148_ value.
 */
package xyz.fennerix.auren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import xyz.fennerix.auren.body.BodyEntity;

// Renders a body entity with the slim or wide player model chosen by the entity's
// own slim flag, and with its own skin picture, falling back to the default skin.
public final class BodyRenderer extends HumanoidMobRenderer<BodyEntity, PlayerModel<BodyEntity>> {

    private final PlayerModel<BodyEntity> wide;
    private final PlayerModel<BodyEntity> slim;

    public BodyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // The model passed to the parent constructor is kept as the wide variant, read back
        // through m_7200_ and cast to the declared type.
        this.wide = (PlayerModel<BodyEntity>) this.m_7200_();
        this.slim = new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171166_), true);
        // armor layer with the inner and outer armor models
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)),
                ctx.m_266367_()));
    }

    @Override
    public void m_7392_(BodyEntity entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // slim or wide arms, chosen by the body's own slim flag
        this.f_115290_ = entity.slim() ? this.slim : this.wide;
        // The field is reassigned on every call, so the parent draws with the model that matches
        // this entity even when slim and wide bodies are drawn one after another.
        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(BodyEntity entity) {
        String hash = entity.skinHash();
        // An empty hash skips the lookup entirely, and a null picture also falls through, so a
        // body without a loaded skin still gets a texture.
        if (!hash.isEmpty()) {
            ResourceLocation skin = ClientSkins.picture(entity.skinUrl(), hash);
            if (skin != null) return skin;
        }
        return DefaultPlayerSkin.m_118627_(entity.m_20148_());
    }
}
