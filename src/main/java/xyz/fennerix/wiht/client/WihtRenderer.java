/*
 * Renders a mob with a WihtModel baked from the given layer, and lets the constructor flags pick
 * scaling, render type and light level. The texture function feeds both the default and the
 * special render types, so a per-entity choice such as hob or boggart carries through every path.
 */
package xyz.fennerix.wiht.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** A renderer that reads its model from the entity's own layer. Some creatures glow, some are drawn spectral, some are scaled. */
public class WihtRenderer<T extends Mob> extends MobRenderer<T, WihtModel<T>> {

    final Function<T, ResourceLocation> texture;
    final float scale;
    final boolean spectral;
    final boolean glows;

    public WihtRenderer(EntityRendererProvider.Context ctx, ModelLayerLocation layer, float shadow, float scale,
                        Function<T, ResourceLocation> texture, boolean spectral, boolean glows) {
        // shadow is the shadow radius handed to MobRenderer, and 0 gives no shadow.
        super(ctx, new WihtModel<>(ctx.m_174023_(layer)), shadow);
        this.texture = texture;
        this.scale = scale;
        this.spectral = spectral;
        this.glows = glows;
    }

    @Override
    public ResourceLocation m_5478_(T e) {
        return texture.apply(e);
    }

    @Override
    protected void m_7546_(T e, PoseStack pose, float partial) {
        // A scale of exactly 1.0 skips the pose scaling.
        if (scale != 1.0F) {
            pose.m_85841_(scale, scale, scale);
        }
    }

    @Override
    protected RenderType m_7225_(T e, boolean visible, boolean translucent, boolean glowing) {
        // glows is tested first, so a renderer with both flags set gets the glow type.
        if (glows) {
            return RenderType.m_234338_(m_5478_(e));
        }
        if (spectral) {
            return RenderType.m_110473_(m_5478_(e));
        }
        return super.m_7225_(e, visible, translucent, glowing);
    }

    /** Glowing and spectral creatures are drawn at full block light. */
    @Override
    protected int m_6086_(T e, BlockPos pos) {
        return glows || spectral ? 15 : super.m_6086_(e, pos);
    }
}
