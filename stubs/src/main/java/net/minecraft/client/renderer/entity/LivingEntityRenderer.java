/* Stand-in for Minecraft's LivingEntityRenderer (1.20.1, SRG names): a model, its layers and the scale step, run on each draw. */
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** getOverlayCoords */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) { return OverlayTexture.f_118083_; }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }

    /** getModel */
    @Override
    public M m_7200_() { return f_115290_; }

    /** scale */
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {}

    /** getRenderType: the texture cut out, or nothing when unseen. */
    protected RenderType m_7225_(T entity, boolean visible, boolean translucent, boolean glowing) {
        return visible ? RenderType.m_110458_(m_5478_(entity)) : null;
    }

    /** render: scale, the model, then each layer */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        m_7546_(entity, pose, partialTick);
        RenderType type = m_7225_(entity, !entity.m_20145_(), false, false);
        // A fixed overlay is passed and no setupAnim, rotation or flip runs first, unlike vanilla,
        // which animates the model and shows the hurt tint.
        if (type != null) f_115290_.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // Limb swing and head angles go in as zero here, while vanilla passes the entity's own
        // values.
        for (RenderLayer<T, M> layer : f_115291_) layer.m_6494_(pose, buffers, light, entity, 0, 0, partialTick, entity.f_19797_ + partialTick, 0, 0);
        pose.m_85849_();
    }
}
