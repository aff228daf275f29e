/* Stand-in for Minecraft's LivingEntity (1.20.1, SRG names): an entity with health and attributes. */
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> effectMap = new java.util.LinkedHashMap<>();
    /** The effects on the entity, in the order given (a live view). */
    public final java.util.Collection<MobEffectInstance> effects = effectMap.values();
    /** dead */
    protected boolean f_20890_;
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;

    private LivingEntity lastHurtByMob;
    private InteractionHand usingHand;
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.m_22297_(type).instances();
        health = m_21233_();
    }

    /** hasLineOfSight: within 128 blocks, in the same level (blocks between are not traced). */
    public boolean m_142582_(Entity other) { return other.m_9236_() == m_9236_() && m_20280_(other) < 128 * 128; }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) { return effectMap.containsKey(effect); }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }

    /** getAttribute: null when the entity has no such attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) { return effectMap.get(effect); }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    /** setHealth: held between 0 and the maximum. */
    public void m_21153_(float value) { health = Math.max(0, Math.min(value, m_21233_())); }

    /** createLivingAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() { return lastHurtByMob; }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) { return effectMap.remove(effect) != null; }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getUseItem */
    public ItemStack m_21211_() { return usingHand == null ? ItemStack.f_41583_ : m_21120_(usingHand); }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !effectMap.isEmpty();
        effectMap.clear();
        return any;
    }

    /** getActiveEffects */
    public java.util.Collection<MobEffectInstance> m_21220_() { return effectMap.values(); }

    /** getActiveEffectsMap */
    public Map<MobEffect, MobEffectInstance> m_21221_() { return effectMap; }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getArmorValue */
    public int m_21230_() { return (int) m_21133_(Attributes.f_22284_); }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** heal */
    public void m_5634_(float amount) {
        var heal = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(heal) || heal.getAmount() <= 0) return;
        if (m_21223_() > 0) m_21153_(m_21223_() + heal.getAmount());
    }

    /** isUsingItem */
    public boolean m_6117_() { return usingHand != null; }

    /** hurt: an attack the attack event may cancel, then damage the hurt event may change; false when nothing was taken. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        m_21153_(m_21223_() - hurt.getAmount());
        return true;
    }

    /** die: Forge's death event may cancel it; a dead entity that is no player leaves its level. */
    public void m_6667_(DamageSource source) {
        if (f_20890_ || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) { usingHand = hand; }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> m_21120_(InteractionHand.MAIN_HAND);
            case OFFHAND -> m_21120_(InteractionHand.OFF_HAND);
            default -> armor[slot.ordinal() - 2];
        };
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        var applicable = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, effect);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(applicable);
        if (applicable.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY) return false;
        effectMap.put(effect.m_19544_(), effect);
        return true;
    }

    /** doPush: nothing is pushed here. */
    protected void m_7324_(Entity other) {}

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> m_21008_(InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> m_21008_(InteractionHand.OFF_HAND, stack);
            default -> armor[slot.ordinal() - 2] = stack;
        }
    }

    /** Stops using the held item (the host's input). */
    public void stopUsingItem() { usingHand = null; }

    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    /** broadcastBreakEvent: the client's break effect (nothing here). */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {}

    /** tick: LivingTickEvent first; a cancelled one skips the tick. */
    @Override
    public void m_8119_() {
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) super.m_8119_();
    }

    private float absorption;

    private ItemStack useItem = ItemStack.f_41583_;

    /** getLastHurtMobTimestamp */
    public int m_21213_() { return 0; }

    /** isDeadOrDying */
    public boolean m_21224_() { return m_21223_() <= 0; }

    /** getAbsorptionAmount */
    public float m_6103_() { return absorption; }

    /** setAbsorptionAmount */
    public void m_7911_(float amount) { absorption = Math.max(0, amount); }
}
