/* Stand-in for Minecraft's HolderGetter (1.20.1): looks entries of one registry up by id. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public class HolderGetter<T> {
    private final ResourceKey<? extends Registry<? extends T>> registry;

    public HolderGetter(ResourceKey<? extends Registry<? extends T>> registry) { this.registry = registry; }

    /** The registry looked in. */
    public ResourceKey<? extends Registry<? extends T>> registry() { return registry; }
}
