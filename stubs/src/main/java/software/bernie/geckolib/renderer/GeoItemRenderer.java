/* Stand-in for GeckoLib's GeoItemRenderer: an item renderer over a GeoModel; the stand-in draws nothing. */
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** The tint of the whole model: opaque white unless a subclass says otherwise. */
    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.ofOpaque(0xFFFFFF);
    }
}
