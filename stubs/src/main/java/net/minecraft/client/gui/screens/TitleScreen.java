/* Stand-in for Minecraft's TitleScreen (1.20.1): the main menu. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237119_()); }
}
