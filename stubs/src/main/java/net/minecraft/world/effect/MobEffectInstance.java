/* Stand-in for Minecraft's MobEffectInstance (1.20.1, SRG names): an effect, its length and strength. */
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final int amplifier;
    private final boolean ambient;
    private final int duration;
    private final MobEffect effect;
    private final boolean visible;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
    }

    /** getEffect */
    public MobEffect m_19544_() { return effect; }

    /** getDuration */
    public int m_19557_() { return duration; }

    /** getAmplifier */
    public int m_19564_() { return amplifier; }
}
