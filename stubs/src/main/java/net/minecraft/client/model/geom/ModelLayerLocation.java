/* Stand-in for Minecraft's ModelLayerLocation (1.20.1): a model's name and layer. */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {}
