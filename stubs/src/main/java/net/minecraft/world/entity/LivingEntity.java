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
    /** The effects given, in order. */
    public final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.m_22297_(type).instances();
        health = m_21233_();
    }

    /** addEffect, with the entity that gave it. */
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance effect, Entity source) { return m_7292_(effect); }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }

    /** getAttribute: null when the entity has no such attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** setHealth: held between 0 and the maximum. */
    public void m_21153_(float value) { health = Math.max(0, Math.min(value, m_21233_())); }

    /** broadcastBreakEvent: the client's break effect (nothing here). */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {}

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** getMobType */
    public MobType m_6336_() { return MobType.f_21640_; }

    /** hurt: an attack the attack event may cancel, then damage the hurt event may change; false when nothing was taken. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        m_21153_(m_21223_() - hurt.getAmount());
        return true;
    }

    /** getItemBySlot: the hands are the hands' items. */
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) return m_21120_(InteractionHand.MAIN_HAND);
        if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) return m_21120_(InteractionHand.OFF_HAND);
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** addEffect */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) { return effects.add(effect); }

    /** setItemSlot: the hands are the hands' items. */
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) m_21008_(InteractionHand.MAIN_HAND, stack);
        else if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) m_21008_(InteractionHand.OFF_HAND, stack);
        else equipment.put(slot, stack);
    }

    /** tick: LivingTickEvent first; a cancelled one skips the tick. */
    @Override
    public void m_8119_() {
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) super.m_8119_();
    }
}
