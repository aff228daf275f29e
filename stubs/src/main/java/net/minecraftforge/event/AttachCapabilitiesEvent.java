/* Stand-in for Forge's AttachCapabilitiesEvent: an object (here an entity) gathering its capability providers. */
package net.minecraftforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.Event;

public class AttachCapabilitiesEvent<T> extends Event {
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final T object;
    private final Class<T> type;

    public AttachCapabilitiesEvent(Class<T> type, T object) {
        this.type = type;
        this.object = object;
    }

    public void addCapability(ResourceLocation key, ICapabilityProvider provider) {
        if (caps.putIfAbsent(key, provider) != null) throw new IllegalStateException("Duplicate Capability Key: " + key + " " + provider);
    }

    /**
     * This returns the live, writable map, while Forge hands out an unmodifiable view of it.
     */
    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() { return caps; }

    public T getObject() { return object; }

    public Class<T> getType() { return type; }
}
