/* Stand-in for Forge's CapabilityManager: one Capability per interface, named by a CapabilityToken's type argument. */
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new ConcurrentHashMap<>();

    private CapabilityManager() {}

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        Type t = ((ParameterizedType) token.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        String name = (t instanceof ParameterizedType p ? p.getRawType() : t).getTypeName();
        // Keyed by type name only, so an IItemHandler token gets a capability other than
        // ForgeCapabilities.ITEM_HANDLER, unlike Forge, where both are one.
        return (Capability<T>) BY_NAME.computeIfAbsent(name, Capability::new);
    }
}
