/* Stand-in for Forge's ObfuscationReflectionHelper: a field by its SRG name (the stand-in's names are SRG names already), made accessible, and its value. */
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    public static Field findField(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> type, E instance, String fieldName) {
        try {
            return (T) findField(type, fieldName).get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    /** The field is not there. */
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) { super(cause); }
    }
}
