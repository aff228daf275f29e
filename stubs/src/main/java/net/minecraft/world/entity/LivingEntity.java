/* Stand-in for Minecraft's LivingEntity (1.20.1, SRG names): an entity with health and attributes. */
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes;
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.m_22297_(type).instances();
        health = m_21233_();
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }

    /** getAttribute: null when the entity has no such attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** setHealth: held between 0 and the maximum. */
    public void m_21153_(float value) { health = Math.max(0, Math.min(value, m_21233_())); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** hurt: an attack the attack event may cancel, then damage the hurt event may change; false when nothing was taken. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        m_21153_(m_21223_() - hurt.getAmount());
        return true;
    }
}
