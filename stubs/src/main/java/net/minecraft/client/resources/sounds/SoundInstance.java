/* Stand-in for Minecraft's SoundInstance (1.20.1, SRG names): a sound the client plays. */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** resolve: the event's sounds, looked up before the engine reads volume and pitch. */
    default WeighedSoundEvents m_6775_(SoundManager manager) { return manager.m_120384_(m_7904_()); }

    /** getAttenuation */
    default Attenuation m_7438_() { return Attenuation.LINEAR; }

    /** getDelay */
    default int m_7766_() { return 0; }

    /** getVolume */
    default float m_7769_() { return 1.0f; }

    /** getX */
    default double m_7772_() { return 0; }

    /** isLooping */
    default boolean m_7775_() { return false; }

    /** getZ */
    default double m_7778_() { return 0; }

    /** getY */
    default double m_7780_() { return 0; }

    /** getPitch */
    default float m_7783_() { return 1.0f; }

    /** isRelative */
    default boolean m_7796_() { return false; }

    /** getLocation: the sound event's id. */
    net.minecraft.resources.ResourceLocation m_7904_();

    /** getSource */
    default net.minecraft.sounds.SoundSource m_8070_() { return net.minecraft.sounds.SoundSource.MASTER; }

    /** How a sound fades with distance. */
    enum Attenuation { NONE, LINEAR }

    /** createUnseededRandom */
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }
}
