/* Stand-in for GeckoLib's GeoModel: where an animatable's model, texture and animations are found. */
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** Sets the Molang query values for a frame; the stand-in keeps none. */
    public void applyMolangQueries(T animatable, double animTime) {
    }

    public abstract ResourceLocation getAnimationResource(T animatable);

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);
}
