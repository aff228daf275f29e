/* Stand-in for Minecraft's SimpleSoundInstance (1.20.1, SRG names): a one-shot sound. */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        this(sound, source, volume, pitch, random, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        super(sound, source, random);
        f_119573_ = volume;
        f_119574_ = pitch;
        f_119575_ = x;
        f_119576_ = y;
        f_119577_ = z;
    }

    /**
     * This stub ignores the attenuation argument, so the sound reports LINEAR, unlike Minecraft,
     * which keeps the one given.
     */
    public SimpleSoundInstance(net.minecraft.resources.ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this(SoundEvent.m_262824_(location), source, volume, pitch, random, x, y, z);
        f_119578_ = looping;
        f_119579_ = delay;
        f_119582_ = relative;
    }

    /** forUI(sound, pitch): at volume 0.25. */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) { return m_119755_(sound, pitch, 0.25F); }

    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        // Attenuation stays LINEAR in this stub, unlike Minecraft, whose UI sounds use NONE.
        SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), 0, 0, 0);
        s.f_119582_ = true;
        return s;
    }

    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) { return m_119755_(sound, pitch, 0.25F); }
}
