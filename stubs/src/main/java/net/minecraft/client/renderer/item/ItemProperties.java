/* Stand-in for Minecraft's ItemProperties (1.20.1, Forge's public register): model properties by item and name. */
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    /** getProperty */
    public static ClampedItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        // Only properties registered here are found, unlike Minecraft, which also checks its
        // generic and built-in ones.
        return PROPERTIES.getOrDefault(item, Map.of()).get(name);
    }

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
        return property;
    }
}
