/* Stand-in for Minecraft's KeyMapping (1.20.1, SRG names): a named key binding in a category; the host keeps every registered one. */
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private final String category;
    /** Whether the key is held now. */
    private boolean down;

    /** ALL: every key mapping made, by name. */
    public static final Map<String, KeyMapping> f_90809_ = new LinkedHashMap<>();
    private final int key;
    private final String name;
    /** Presses not yet consumed. */
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        f_90809_.put(name, this);
    }

    /** Forge: a key mapping active in a context, bound to a key. */
    public KeyMapping(String name, net.minecraftforge.client.settings.KeyConflictContext context,
                      com.mojang.blaze3d.platform.InputConstants.Key key, String category) {
        this(name, key.value(), category);
    }

    /** Forge: a key mapping active in a context, bound to a key of a type. */
    public KeyMapping(String name, net.minecraftforge.client.settings.KeyConflictContext context,
                      com.mojang.blaze3d.platform.InputConstants.Type type, int keyCode, String category) {
        this(name, keyCode, category);
    }

    /** setDown */
    public void m_7249_(boolean value) { down = value; }

    /** isDown */
    public boolean m_90857_() { return down; }

    /** getTranslatedKeyMessage: the key's name. */
    public net.minecraft.network.chat.Component m_90863_() { return net.minecraft.network.chat.Component.m_237113_(key >= 32 && key < 127 ? String.valueOf((char) key) : "key " + key); }

    /** The client: the key was pressed once. */
    public void press() { clickCount++; }

    /** consumeClick: true once for each press */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** getName */
    public String m_90860_() { return name; }
}
