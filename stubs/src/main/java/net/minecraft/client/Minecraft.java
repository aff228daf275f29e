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
    /** options */
    public final Options f_91066_ = new Options();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** Whether the game is paused. */
    public boolean paused;
    private final net.minecraft.client.sounds.SoundManager sounds = new net.minecraft.client.sounds.SoundManager();
    private final TextureManager textures = new TextureManager();

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** isLocalServer: the stand-in's client plays on the server in its own JVM */
    public boolean m_91090_() { return true; }

    /** getTextureManager */
    public TextureManager m_91097_() { return textures; }

    /** isPaused */
    public boolean m_91104_() { return paused; }

    /** getSoundManager */
    public net.minecraft.client.sounds.SoundManager m_91106_() { return sounds; }

    /** setScreen: Forge's ScreenEvent.Opening may swap or cancel it; the new screen is initialised at 800 by 480. */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 800, 480);
    }

    /** forceSetScreen */
    public void m_91346_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 800, 480);
    }

    /** clearLevel(screen): leaves the world with the screen shown meanwhile */
    public void m_91320_(Screen screen) {
        f_91073_ = null;
        f_91074_ = null;
        m_91346_(screen);
    }

    /** clearLevel */
    public void m_91399_() {
        f_91073_ = null;
        f_91074_ = null;
    }
}
