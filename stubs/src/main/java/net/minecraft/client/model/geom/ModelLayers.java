/* Stand-in for Minecraft's ModelLayers (1.20.1, SRG names): the vanilla model layers the mods bake. */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only six layers exist here, while vanilla holds one for each vanilla model.
 */
public final class ModelLayers {
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = vanilla("player", "main");
    /** PLAYER_INNER_ARMOR */
    public static final ModelLayerLocation f_171164_ = vanilla("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final ModelLayerLocation f_171165_ = vanilla("player", "outer_armor");
    /** PLAYER_SLIM */
    public static final ModelLayerLocation f_171166_ = vanilla("player_slim", "main");
    /** WOLF */
    public static final ModelLayerLocation f_171221_ = vanilla("wolf", "main");
    /** ZOMBIE */
    public static final ModelLayerLocation f_171247_ = vanilla("zombie", "main");

    private ModelLayers() {}

    private static ModelLayerLocation vanilla(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
