/* Stand-in for Forge's RegistryObject: a handle to an entry that is looked up once its registry is filled. */
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Looks the entry up by name in its registry on every get and isPresent call, where Forge's
 * RegistryObject keeps the value it received when the registry was filled.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registry;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registry) {
        this.name = name;
        this.registry = registry;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T get() {
        Object value = ForgeRegistry.byKey((ResourceKey) registry).getValue(name);
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return (T) value;
    }

    public ResourceLocation getId() { return name; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean isPresent() { return ForgeRegistry.byKey((ResourceKey) registry).containsKey(name); }
}
