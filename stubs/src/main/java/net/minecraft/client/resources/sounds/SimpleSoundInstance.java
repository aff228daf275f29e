/* Stand-in for Minecraft's SimpleSoundInstance (1.20.1, SRG names): a one-shot sound at a pitch. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    /** The sound played. */
    public final SoundEvent sound;
    /** Its pitch. */
    public final float pitch;

    public SimpleSoundInstance(SoundEvent sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound, pitch); }
}
