/* Stand-in for Mojang's InputConstants: key types and keys as a key mapping names them. */
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** UNKNOWN */
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    /** A key of a type and code. */
    public record Key(Type type, int value) {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /** getOrCreate */
        public Key m_84895_(int code) { return new Key(this, code); }
    }
}
