/* Stand-in for Minecraft's ComponentUtils (1.20.1, SRG names): component helpers. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public final class ComponentUtils {
    private ComponentUtils() {}

    /** fromMessage */
    public static Component m_130729_(Message message) {
        return message instanceof Component c ? c : Component.m_237113_(message.getString());
    }
}
