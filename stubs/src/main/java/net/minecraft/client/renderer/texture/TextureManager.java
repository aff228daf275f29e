/* Stand-in for Minecraft's TextureManager (1.20.1, SRG names): the textures registered by name. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    /** register(name, texture): under dynamic/<name>_1. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        ResourceLocation id = new ResourceLocation("dynamic/" + name + "_1");
        textures.put(id, texture);
        return id;
    }
}
