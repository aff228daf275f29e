/*
 * Draws the BlackDog mob using the wolf model and wolf texture, darkened and enlarged. The
 * constructor builds the model, m_7392_ colours it around the parent draw call, m_7546_ scales the
 * pose before drawing, and m_5478_ always supplies the same texture.
 */
package xyz.fennerix.auren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import xyz.fennerix.auren.folc.BlackDog;

public final class BlackDogRenderer extends MobRenderer<BlackDog, WolfModel<BlackDog>> {

    private static final ResourceLocation WOLF = new ResourceLocation("minecraft", "textures/entity/wolf/wolf.png");

    public BlackDogRenderer(EntityRendererProvider.Context context) {
        // 0.7F is the shadow size passed to the parent.
        super(context, new WolfModel<>(context.m_174023_(ModelLayers.f_171221_)), 0.7F);
    }

    // Tints the wolf model nearly black for this render, then restores the normal colour.
    @Override
    public void m_7392_(BlackDog dog, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        this.f_115290_.m_102419_(0.07F, 0.07F, 0.08F);
        super.m_7392_(dog, yaw, partialTick, pose, buffers, light);
        // One model instance serves every BlackDog this renderer draws, so the colour is reset
        // after each draw to keep it from carrying into the next.
        this.f_115290_.m_102419_(1.0F, 1.0F, 1.0F);
    }

    @Override
    protected void m_7546_(BlackDog dog, PoseStack pose, float partialTick) {
        // Scales all three axes by 1.5 with no translation, so the dog is half again as large as a
        // plain wolf.
        pose.m_85841_(1.5F, 1.5F, 1.5F);
    }

    @Override
    public ResourceLocation m_5478_(BlackDog dog) {
        return WOLF;
    }
}
