/* Stand-in for GeckoLib's DefaultedEntityGeoModel: an entity's assets at geo/entity/, textures/entity/ and animations/entity/ under one name. */
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Builds each path from the subpath's namespace and path; for example, mymod:frog gives
 * mymod:geo/entity/frog.geo.json.
 */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation assetSubpath;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) {
        this.assetSubpath = assetSubpath;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return new ResourceLocation(assetSubpath.m_135827_(), "animations/entity/" + assetSubpath.m_135815_() + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation(assetSubpath.m_135827_(), "geo/entity/" + assetSubpath.m_135815_() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return new ResourceLocation(assetSubpath.m_135827_(), "textures/entity/" + assetSubpath.m_135815_() + ".png");
    }
}
