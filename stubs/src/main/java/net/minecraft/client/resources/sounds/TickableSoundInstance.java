/* Stand-in for Minecraft's TickableSoundInstance (1.20.1, SRG names): a sound that updates itself each tick while it plays. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    /** isStopped */
    boolean m_7801_();

    /** tick */
    void m_7788_();
}
