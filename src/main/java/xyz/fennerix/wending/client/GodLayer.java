/*
 * A player render layer that draws a god's eye texture tinted with their colour and pulsing in
 * brightness, then a square crest on the front and back of the body. Everything is drawn at full
 * brightness. GodAura.colour decides whether anything is drawn, so a stale list hides both parts.
 */
package xyz.fennerix.wending.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Gods get glowing eyes in their colour and a crest on the chest and back. */
public final class GodLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("auren_wending", "textures/entity/god/" + name + ".png");
    }

    private static final ResourceLocation EYES = tex("eyes");
    /**
     * Packed light value for maximum block and sky light, so the eyes and crest glow even in the
     * dark.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public GodLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbAmount, float partialTick, float ageInTicks, float netYaw, float netPitch) {
        Integer colour = GodAura.colour(player.m_20148_());
        // Players for whom m_20145_ is true get nothing drawn.
        if (colour == null || player.m_20145_()) return;
        float r = ((colour >> 16) & 0xFF) / 255.0F;
        float g = ((colour >> 8) & 0xFF) / 255.0F;
        float b = (colour & 0xFF) / 255.0F;
        // The scale swings between 0.6 and 1.0 about every 42 ticks; partialTick smooths it
        // between ticks.
        float pulse = 0.8F + 0.2F * (float) Math.sin((player.f_19797_ + partialTick) * 0.15);
        m_117386_().f_102808_.m_104306_(
                pose, buffers.m_6299_(RenderType.m_110488_(EYES)), FULL_BRIGHT, OverlayTexture.f_118083_,
                r * pulse, g * pulse, b * pulse, 1.0F);
        // The crest, drawn on the front and back of the body.
        String crest = GodAura.crest(player.m_20148_());
        // An empty crest uses crest.png, and "sun" would use crest_sun.png.
        var vc = buffers.m_6299_(RenderType.m_234338_(tex(crest.isEmpty() ? "crest" : "crest_" + crest)));
        // The push/pop pair keeps the body transform from leaking into later layers.
        pose.m_85836_();
        m_117386_().f_102810_.m_104299_(pose); // follow the body part
        // A 0.325-wide square centred at height 0.2875, placed 0.12875 in front of and behind the
        // body centre.
        float s = 0.325F / 2, cy = 0.2875F, front = -0.12875F, back = 0.12875F;
        layerQuad(pose, vc, -s, cy - s, s, cy + s, front, false);
        layerQuad(pose, vc, -s, cy - s, s, cy + s, back, true);
        pose.m_85849_();
    }

    /**
     * Emits one full-bright white quad with UVs 0..1. With mirror set, x is flipped so the texture
     * reads the right way round from behind, and the normal is +z instead of -z.
     */
    private static void layerQuad(PoseStack pose, VertexConsumer vc,
            float x0, float y0, float x1, float y1, float z, boolean mirror) {
        var pose4 = pose.m_85850_().m_252922_();
        var pose3 = pose.m_85850_().m_252943_();
        float nz = mirror ? 1 : -1;
        float[][] v = mirror
                ? new float[][] {{x1, y0, 0, 0}, {x1, y1, 0, 1}, {x0, y1, 1, 1}, {x0, y0, 1, 0}}
                : new float[][] {{x0, y0, 0, 0}, {x0, y1, 0, 1}, {x1, y1, 1, 1}, {x1, y0, 1, 0}};
        // Swaps the second and fourth corners, which reverses the front quad's winding relative to
        // the back one.
        if (!mirror) v = new float[][] {v[0], v[3], v[2], v[1]};
        for (var q : v) {
            vc.m_252986_(pose4, q[0], q[1], z)
                    .m_85950_(1, 1, 1, 1).m_7421_(q[2], q[3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                    .m_252939_(pose3, 0, 0, nz)
                    .m_5752_();
        }
    }
}
