/* Stand-in for Forge's ObfuscationReflectionHelper: reads a private field by its SRG name (the stand-in's names are SRG names already). */
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> type, E instance, String fieldName) {
        try {
            Field f = type.getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T) f.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No field " + fieldName + " on " + type.getName(), e);
        }
    }
}
