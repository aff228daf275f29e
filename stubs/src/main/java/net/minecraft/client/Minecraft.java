/* Stand-in for Minecraft's client (1.20.1, SRG names): the screen it shows, its player and level (set by the host's client run), drawing nothing. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** font */
    public final Font f_91062_ = new Font();
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** Whether the game is paused. */
    public boolean paused;
    private final TextureManager textures = new TextureManager();

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getTextureManager */
    public TextureManager m_91097_() { return textures; }

    /** isPaused */
    public boolean m_91104_() { return paused; }

    /** setScreen: the new screen is initialised at 800 by 480. */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 800, 480);
    }
}
