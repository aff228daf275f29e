/* Stand-in for Forge's IForgeRegistry: one registry's ids and values. */
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    boolean containsKey(ResourceLocation key);

    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    V getValue(ResourceLocation key);

    Collection<V> getValues();

    void register(ResourceLocation key, V value);

    void register(String key, V value);
}
