/* Stand-in for Minecraft's MobEffect (1.20.1, SRG names): a status effect kind, its category and colour. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    /** attributeModifiers: what the effect changes while it lasts. */
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }

    /** getColor */
    public int m_19484_() { return color; }

    /** addAttributeModifier */
    public MobEffect m_19472_(net.minecraft.world.entity.ai.attributes.Attribute attribute, String uuid, double amount,
            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        modifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(java.util.UUID.fromString(uuid), "effect", amount, operation));
        return this;
    }

    /** getAttributeModifiers */
    public java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_19485_() { return modifiers; }
}
