/*
 * A GeckoLib block renderer for RingEntity that uses fixed model and animation files, picks the
 * texture from the ring's glyph set and tints the whole model with ring.colour, forced opaque.
 */
package xyz.fennerix.wending.client;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

import xyz.fennerix.wending.RingEntity;

public final class RingRenderer extends GeoBlockRenderer<RingEntity> {
    @Override
    public Color getRenderColor(RingEntity ring, float partialTick, int packedLight) {
        return Color.ofOpaque(ring.colour);
    }

    public RingRenderer() {
        super(new GeoModel<RingEntity>() {
            @Override public ResourceLocation getModelResource(RingEntity ring) {
                return new ResourceLocation("auren_wending", "geo/ring.geo.json");
            }

            @Override public ResourceLocation getTextureResource(RingEntity ring) {
                // Only "spiral" and "braided" get a suffixed texture, so "spiral" gives
                // textures/block/placeholder_ring_spiral.png. Any other glyphSet uses the plain
                // placeholder_ring.png.
                String variant = Set.of("spiral", "braided").contains(ring.glyphSet) ? "_" + ring.glyphSet : "";
                return new ResourceLocation("auren_wending", "textures/block/placeholder_ring" + variant + ".png");
            }

            @Override public ResourceLocation getAnimationResource(RingEntity ring) {
                return new ResourceLocation("auren_wending", "animations/ring.animation.json");
            }
        });
    }
}
