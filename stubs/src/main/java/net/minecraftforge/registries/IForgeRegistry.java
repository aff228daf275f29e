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

    /** tags: the values of each tag, as the host's tag keys list them. */
    default net.minecraftforge.registries.tags.ITagManager<V> tags() {
        IForgeRegistry<V> registry = this;
        return new net.minecraftforge.registries.tags.ITagManager<>() {
            public net.minecraftforge.registries.tags.ITag<V> getTag(net.minecraft.tags.TagKey<V> name) {
                java.util.List<V> values = registry.getValues().stream().filter(v -> name.contains(registry.getKey(v))).toList();
                return new net.minecraftforge.registries.tags.ITag<>() {
                    public net.minecraft.tags.TagKey<V> getKey() { return name; }
                    public boolean isEmpty() { return values.isEmpty(); }
                    public java.util.Iterator<V> iterator() { return values.iterator(); }
                };
            }

            // A tag that exists but holds no values counts as unknown in this stub; in Forge, a
            // tag that is defined but empty is still a known tag name.
            public boolean isKnownTagName(net.minecraft.tags.TagKey<V> name) { return !getTag(name).isEmpty(); }
        };
    }
}
