/* Stand-in for Minecraft's KeyMapping (1.20.1, SRG names): a named key binding in a category; the host keeps every registered one. */
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private final String category;
    /** ALL: every key mapping made, by name. */
    public static final Map<String, KeyMapping> f_90809_ = new LinkedHashMap<>();
    private final int key;
    private final String name;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        f_90809_.put(name, this);
    }

    /** getName */
    public String m_90860_() { return name; }
}
