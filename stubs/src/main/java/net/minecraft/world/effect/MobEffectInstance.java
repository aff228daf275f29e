/* Stand-in for Minecraft's MobEffectInstance (1.20.1, SRG names): a status effect on an entity, with its ticks left and amplifier. */
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final boolean ambient;
    private final int amplifier;
    private int duration;
    private final MobEffect effect;
    private final boolean showIcon;
    private final boolean visible;

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /** getEffect */
    public MobEffect m_19544_() { return effect; }

    /** getDuration */
    public int m_19557_() { return duration; }

    /** getAmplifier */
    public int m_19564_() { return amplifier; }

    /** isAmbient */
    public boolean m_19571_() { return ambient; }

    /** isVisible */
    public boolean m_19572_() { return visible; }

    /** showIcon */
    public boolean m_19575_() { return showIcon; }

    /** One tick: the time left goes down; false once it has run out. */
    public boolean tickDown() { return --duration > 0; }
}
