/* Stand-in for Minecraft's LivingEntity (1.20.1, SRG names): an entity with health and attributes. */
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes;
    /** The effects given, in order. */
    public final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.m_22297_(type).instances();
        health = m_21233_();
    }

    /** getAttribute: null when the entity has no such attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getItemInHand */
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
        return m_6844_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
    }

    /** setHealth: held between 0 and the maximum. */
    public void m_21153_(float value) { health = Math.max(0, Math.min(value, m_21233_())); }

    /** broadcastBreakEvent: the client's break effect (nothing here). */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {}

    /** getMainHandItem */
    public net.minecraft.world.item.ItemStack m_21205_() { return m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND); }

    /** getOffhandItem */
    public net.minecraft.world.item.ItemStack m_21206_() { return m_6844_(net.minecraft.world.entity.EquipmentSlot.OFFHAND); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** hurt: the health falls by the amount. */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (amount <= 0) return false;
        m_21153_(m_21223_() - amount);
        return true;
    }

    /** getItemBySlot */
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** addEffect */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) { return effects.add(effect); }

    /** setItemSlot */
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    /** tick: LivingTickEvent first; a cancelled one skips the tick. */
    @Override
    public void m_8119_() {
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) super.m_8119_();
    }
}
