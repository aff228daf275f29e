/* Stand-in for Minecraft's AbstractTickableSoundInstance (1.20.1, SRG names): a playing sound that updates itself each tick until stopped. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { super(sound, source, random); }

    /** stop */
    protected final void m_119609_() { stopped = true; }

    /** tick */
    public abstract void m_7788_();

    /** isStopped */
    public boolean m_7801_() { return stopped; }
}
