/* Stand-in for Minecraft's GenericDirtMessageScreen (1.20.1): a message on a plain background, shown while the client waits. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) { super(message); }
}
