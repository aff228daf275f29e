/* Stand-in for Minecraft's RegistryAccess (1.20.1, SRG names): the registries a recipe may read while it assembles. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess {
    /** EMPTY */
    RegistryAccess f_243945_ = new RegistryAccess() {};

    /** registryOrThrow: the stand-in serves the damage types, each made from its id. */
    @SuppressWarnings("unchecked")
    default <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) DamageTypeRegistry.INSTANCE;
    }

    /** The damage types: any id is a damage type whose death message is its path. */
    final class DamageTypeRegistry implements Registry<net.minecraft.world.damagesource.DamageType> {
        static final DamageTypeRegistry INSTANCE = new DamageTypeRegistry();
        private final java.util.Map<ResourceLocation, net.minecraft.world.damagesource.DamageType> types = new java.util.concurrent.ConcurrentHashMap<>();

        public java.util.Iterator<net.minecraft.world.damagesource.DamageType> iterator() { return types.values().iterator(); }

        @SuppressWarnings("unchecked")
        public ResourceKey<? extends Registry<net.minecraft.world.damagesource.DamageType>> m_123023_() {
            return net.minecraft.core.registries.Registries.f_268580_;
        }

        public net.minecraft.world.damagesource.DamageType m_7745_(ResourceLocation id) {
            return types.computeIfAbsent(id, i -> new net.minecraft.world.damagesource.DamageType(
                    i.m_135827_().equals("minecraft") ? i.m_135815_() : i.m_135827_() + "." + i.m_135815_()));
        }

        public ResourceLocation m_7981_(net.minecraft.world.damagesource.DamageType value) {
            return types.entrySet().stream().filter(e -> e.getValue() == value).map(java.util.Map.Entry::getKey).findFirst().orElse(null);
        }
    }
}
