/*
 * Draws a selkie with one of two baked models, chosen each frame by Selkie.human(): the seal model
 * built by the parent, or a second model baked from the selkie layer. The render call swaps the
 * parent's model field before delegating, and the texture follows the same flag, so model and
 * texture change together.
 */
package xyz.fennerix.wiht.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import xyz.fennerix.wiht.entity.Selkie;

/** A selkie renders as a seal until the skin comes off (or on). */
public final class SelkieRenderer extends WihtRenderer<Selkie> {

    private final WihtModel<Selkie> seal;
    private final WihtModel<Selkie> human;

    public SelkieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, ClientSetup.layer("seal"), 0.6F, 1.0F, e -> ClientSetup.tex(e.human() ? "selkie" : "seal"), false, false);
        // Keeps the model the parent built from the seal layer so it can be put back after a human
        // frame.
        this.seal = f_115290_;
        this.human = new WihtModel<>(ctx.m_174023_(ClientSetup.layer("selkie")));
    }

    @Override
    public void m_7392_(Selkie e, float yaw, float partial, PoseStack pose, MultiBufferSource buf, int light) {
        // Set on every call because this one field serves every selkie the renderer draws; without
        // it, a seal would keep the last human's model.
        this.f_115290_ = e.human() ? human : seal;
        super.m_7392_(e, yaw, partial, pose, buf, light);
    }

    @Override
    public ResourceLocation m_5478_(Selkie e) {
        return ClientSetup.tex(e.human() ? "selkie" : "seal");
    }
}
