/* Stand-in for Minecraft's Minecraft (1.20.1, SRG names): the client as the mods' client code reads it: its level and player (set by the host's client run), font, window, sounds and assets; it draws nothing. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** font */
    public final Font f_91062_ = new Font();
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    private Entity cameraEntity;
    private boolean paused;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resources = new MultiPackResourceManager("assets");
    private final SoundManager sounds = new SoundManager();
    private final Window window = new Window();
    private final net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener();

    /** getCameraEntity */
    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getResourceManager: the assets of the class path. */
    public ResourceManager m_91098_() { return resources; }

    /** isPaused */
    public boolean m_91104_() { return paused; }

    /** getSoundManager */
    public SoundManager m_91106_() { return sounds; }

    /** setCameraEntity */
    public void m_91118_(Entity entity) { cameraEntity = entity; }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getConnection: present while a level is. */
    public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() { return f_91073_ == null ? null : connection; }

    /** Pauses or resumes the client (the host). */
    public void setPaused(boolean value) { paused = value; }

    /** screen */
    public Screen f_91080_;

    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();
    /** hitResult: what the crosshair points at. */
    public net.minecraft.world.phys.HitResult f_91077_;

    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();

    private final TextureManager textures = new TextureManager();

    /** isLocalServer: the stand-in's client plays on the server in its own JVM */
    public boolean m_91090_() { return true; }

    /** getTextureManager */
    public TextureManager m_91097_() { return textures; }

    /** setScreen: Forge's ScreenEvent.Opening may swap or cancel it; the new screen is initialised at 800 by 480. */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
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
