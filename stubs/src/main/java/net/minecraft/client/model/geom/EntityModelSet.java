/* Stand-in for Minecraft's EntityModelSet (1.20.1, SRG names): bakes the layer definitions registered for the model layers. */
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

    public EntityModelSet(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) { this.layers.putAll(layers); }

    /** bakeLayer: a registered definition's tree, or an open part for a vanilla layer */
    public ModelPart m_171103_(ModelLayerLocation location) {
        Supplier<LayerDefinition> def = layers.get(location);
        return def == null ? ModelPart.vanilla() : def.get().m_171564_();
    }
}
