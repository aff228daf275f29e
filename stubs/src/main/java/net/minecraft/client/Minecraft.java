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

    /** Pauses or resumes the client (the host). */
    public void setPaused(boolean value) { paused = value; }
}
