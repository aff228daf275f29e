/* Stand-in for Forge's ForgeRegistry: a registry as two maps, id to value and value to id; one per registry key, made on first use. */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceKey<Registry<V>> key;

    private ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

    /** Every registry made so far, in the order made. */
    public static synchronized List<ForgeRegistry<?>> all() { return new ArrayList<>(REGISTRIES.values()); }

    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) k));
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public ResourceLocation getKey(V value) { return byValue.get(value); }

    /**
     * getKeys here, and getValues below, return the live views of the backing map, so a caller
     * could change the registry through them; Forge's ForgeRegistry wraps both in unmodifiable
     * sets.
     */
    @Override
    public Set<ResourceLocation> getKeys() { return byId.keySet(); }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override
    public ResourceLocation getRegistryName() { return key.m_135782_(); }

    @Override
    public V getValue(ResourceLocation id) { return byId.get(id); }

    @Override
    public Collection<V> getValues() { return byId.values(); }

    @Override
    public Iterator<V> iterator() { return byId.values().iterator(); }

    /** key */
    @Override
    public ResourceKey<? extends Registry<V>> m_123023_() { return key; }

    /** get */
    @Override
    public V m_7745_(ResourceLocation id) { return byId.get(id); }

    /** getKey */
    @Override
    public ResourceLocation m_7981_(V value) { return byValue.get(value); }

    @Override
    public void register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public void register(String id, V value) { register(new ResourceLocation(id), value); }
}
