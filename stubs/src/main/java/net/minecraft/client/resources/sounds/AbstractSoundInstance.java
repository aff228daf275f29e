/* Stand-in for Minecraft's AbstractSoundInstance (1.20.1, SRG names): a sound with its volume, pitch, place and looping. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    /** volume */
    protected float f_119573_ = 1.0f;
    /** pitch */
    protected float f_119574_ = 1.0f;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** relative */
    protected boolean f_119582_;
    private final SoundEvent sound;
    private final SoundSource source;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
    }

    /** getLocation */
    @Override
    public net.minecraft.resources.ResourceLocation m_7904_() { return sound.m_11660_(); }

    /** The sound played. */
    public SoundEvent sound() { return sound; }

    /** The sound's category. */
    public SoundSource source() { return source; }

    @Override
    public int m_7766_() { return f_119579_; }

    @Override
    public float m_7769_() { return f_119573_; }

    @Override
    public double m_7772_() { return f_119575_; }

    @Override
    public boolean m_7775_() { return f_119578_; }

    @Override
    public double m_7778_() { return f_119577_; }

    @Override
    public double m_7780_() { return f_119576_; }

    @Override
    public float m_7783_() { return f_119574_; }

    @Override
    public boolean m_7796_() { return f_119582_; }

    @Override
    public SoundSource m_8070_() { return source; }
}
