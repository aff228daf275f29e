/* Stand-in for Minecraft's MobEffect (1.20.1, SRG names): a status effect kind, its category and colour. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }

    /** getColor */
    public int m_19484_() { return color; }
}
