/* Stand-in for Forge's MissingMappingsEvent: ids found in a save that no registry holds any more, which a mod may point at another entry. */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) { this.mappings = mappings; }

    /** The missing ids of one registry in one namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registry, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings) {
            if (m.registry.equals(registry) && m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        }
        return out;
    }

    /** One missing id; remap points it at an entry that stands in its place. */
    public static class Mapping<T> {
        private final ResourceLocation key;
        private final ResourceKey<? extends Registry<T>> registry;
        private T target;

        public Mapping(ResourceKey<? extends Registry<T>> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() { return key; }

        /** The entry it was pointed at, or null. */
        public T getTarget() { return target; }

        public void remap(T target) { this.target = target; }
    }
}
