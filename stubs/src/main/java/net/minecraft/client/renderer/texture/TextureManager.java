/* Stand-in for Minecraft's TextureManager (1.20.1, SRG names): the textures registered by name. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    private final Map<String, Integer> counts = new HashMap<>();

    /** register(name, texture): under dynamic/<name>_<n>, n counting from 1 for each name. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        ResourceLocation id = new ResourceLocation("dynamic/" + name + "_" + counts.merge(name, 1, Integer::sum));
        textures.put(id, texture);
        return id;
    }

    /** release */
    public void m_118513_(ResourceLocation id) { textures.remove(id); }
}
