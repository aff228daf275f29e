/* Stand-in for Minecraft's SoundInstance (1.20.1, SRG names): a sound the client plays. */
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** getLocation: the sound event's id. */
    net.minecraft.resources.ResourceLocation m_7904_();

    /** createUnseededRandom */
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }
}
