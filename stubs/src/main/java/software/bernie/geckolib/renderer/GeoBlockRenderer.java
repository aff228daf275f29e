/* Stand-in for GeckoLib's GeoBlockRenderer: a block entity renderer over a GeoModel; the stand-in draws nothing. */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** The tint of the whole model: opaque white unless a subclass says otherwise. */
    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.ofOpaque(0xFFFFFF);
    }

    @Override
    public void m_6922_(T animatable, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
