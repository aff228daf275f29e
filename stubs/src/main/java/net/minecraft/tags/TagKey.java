/* Stand-in for Minecraft's TagKey (1.20.1, SRG names): a named tag of one registry; its members are listed here. */
package net.minecraft.tags;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceLocation location;
    /** What the tag holds (filled by the stand-ins that make it). */
    public final Set<Object> members = ConcurrentHashMap.newKeySet();
    private final ResourceKey<? extends Registry<T>> registry;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** location */
    public ResourceLocation f_203868_() { return location; }

    /** Adds members, for the stand-ins that fill a tag. */
    @SafeVarargs
    public final TagKey<T> with(T... values) {
        members.addAll(java.util.List.of(values));
        return this;
    }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
