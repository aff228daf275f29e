/* Stand-in for Minecraft's JoinMultiplayerScreen (1.20.1): the server list. */
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's screen, this one adds no server list or buttons.
 */
public class JoinMultiplayerScreen extends Screen {
    private final Screen last;

    public JoinMultiplayerScreen(Screen last) {
        super(Component.m_237115_("multiplayer.title"));
        this.last = last;
    }
}
