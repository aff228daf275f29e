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

    /** save: the effect's id, amplifier, duration and flags */
    public net.minecraft.nbt.CompoundTag m_19555_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(effect)));
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    /** load: null when the effect is unknown */
    public static MobEffectInstance m_19560_(net.minecraft.nbt.CompoundTag tag) {
        MobEffect effect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(new net.minecraft.resources.ResourceLocation(tag.m_128461_("id")));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"), tag.m_128471_("Ambient"),
                tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }
}
