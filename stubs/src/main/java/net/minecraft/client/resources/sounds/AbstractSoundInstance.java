/* Stand-in for Minecraft's AbstractSoundInstance (1.20.1, SRG names): a sound with its volume, pitch, place and looping. */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    /** sound: the file picked by resolve; null until then. */
    protected Sound f_119570_;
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
    /** random */
    protected RandomSource f_235066_;
    private final SoundEvent sound;
    private final SoundSource source;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.f_235066_ = random;
    }

    /** resolve: picks the file that volume and pitch are read against. */
    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        WeighedSoundEvents events = manager.m_120384_(m_7904_());
        f_119570_ = events.m_213718_(f_235066_);
        return events;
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
    public float m_7769_() { return f_119573_ * f_119570_.volume; }

    @Override
    public double m_7772_() { return f_119575_; }

    @Override
    public boolean m_7775_() { return f_119578_; }

    @Override
    public double m_7778_() { return f_119577_; }

    @Override
    public double m_7780_() { return f_119576_; }

    @Override
    public float m_7783_() { return f_119574_ * f_119570_.pitch; }

    @Override
    public boolean m_7796_() { return f_119582_; }

    @Override
    public SoundSource m_8070_() { return source; }
}
