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
    /** The effects given, in order. */
    public final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    /** yBodyRot */
    public float f_20883_;
    /** hurtTime */
    public int f_20916_;

    /** yHeadRot */
    public float f_20885_;

    /** dead */
    protected boolean f_20890_;
    private boolean fallFlying;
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

    /** addEffect(effect, source) */
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance effect, Entity source) { return m_7292_(effect); }

    /** knockback: pushed away from the given direction. */
    public void m_147240_(double strength, double dx, double dz) {
        net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(dx, 0, dz).m_82541_().m_82490_(strength);
        m_20256_(m_20184_().m_82490_(0.5).m_82546_(away).m_82520_(0, m_20096_() ? Math.min(0.4, m_20184_().f_82480_ / 2 + strength) : 0, 0));
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }

    /** getAttribute: null when the entity has no such attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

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

    /** broadcastBreakEvent: the client's break effect (nothing here). */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {}

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getActiveEffectsMap */
    public Map<MobEffect, MobEffectInstance> m_21221_() { return effectMap; }

    /** getHealth */
    public float m_21223_() { return health; }

    /** getArmorValue */
    public int m_21230_() { return (int) m_21133_(Attributes.f_22284_); }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** isBlocking: raising a shield. */
    public boolean m_21254_() { return m_6117_() && String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(useItem.m_41720_())).endsWith("shield"); }

    /** isFallFlying */
    public boolean m_21255_() { return fallFlying; }

    /** getMainArm */
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return net.minecraft.world.entity.HumanoidArm.RIGHT; }

    /** stopUsingItem */
    public void m_5810_() { usingHand = null; }

    /** canBreatheUnderwater */
    public boolean m_6040_() { return false; }

    /** getSoundVolume */
    protected float m_6121_() { return 1.0f; }

    /** getArmorSlots: feet, legs, chest, head. */
    public Iterable<ItemStack> m_6168_() {
        return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    /** getMobType */
    public MobType m_6336_() { return MobType.f_21640_; }

    /** hurt: an attack the attack event may cancel, then damage the hurt event may change, and death when no health is left; false when nothing was taken. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        // Forge's damage event comes last, just before the health is taken.
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return false;
        m_21153_(m_21223_() - damage.getAmount());
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die: Forge's death event may cancel it; a dead entity that is no player leaves its level. */
    public void m_6667_(DamageSource source) {
        if (f_20890_ || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        usingHand = hand;
        useItem = m_21120_(hand);
    }

    /** getItemBySlot: the hands are the hands' items. */
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) return m_21120_(InteractionHand.MAIN_HAND);
        if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) return m_21120_(InteractionHand.OFF_HAND);
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** addEffect: MobEffectEvent.Applicable may deny it; a new one replaces the same effect's old one. */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) {
        var applicable = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, effect);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(applicable);
        if (applicable.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY) return false;
        effects.removeIf(e -> e.m_19544_() == effect.m_19544_());
        return effects.add(effect);
    }

    /** doPush: nothing is pushed here. */
    protected void m_7324_(Entity other) {}

    /** readAdditionalSaveData: health, absorption and active effects. */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        for (net.minecraft.nbt.Tag t : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((net.minecraft.nbt.CompoundTag) t);
            if (effect != null) m_7292_(effect);
        }
    }

    /** addAdditionalSaveData: health, absorption and active effects. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (MobEffectInstance effect : effects) list.add(effect.m_19555_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("ActiveEffects", list);
    }

    /** doHurtTarget: a melee blow with the attack damage attribute. */
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        AttributeInstance damage = m_21051_(Attributes.f_22281_);
        return target instanceof LivingEntity living && living.m_6469_(new DamageSource(this, this), damage == null ? 1f : (float) damage.m_22135_());
    }

    /** dropCustomDeathLoot: nothing of its own. */
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {}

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
        // A thing that passes through blocks goes where its motion takes it.
        if (f_19794_) m_6478_(MoverType.SELF, m_20184_());
    }

    private float absorption;
    private ItemStack useItem = ItemStack.f_41583_;

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** getActiveEffects */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() { return new java.util.ArrayList<>(effects); }

    /** hasEffect */
    public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) { return m_21124_(effect) != null; }

    /** getEffect */
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect effect) {
        for (var e : effects) if (e.m_19544_() == effect) return e;
        return null;
    }

    /** removeEffect */
    public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) { return effects.removeIf(e -> e.m_19544_() == effect); }

    /** getUseItem */
    public ItemStack m_21211_() { return useItem; }

    /** getLastHurtMobTimestamp */
    public int m_21213_() { return 0; }

    /** isDeadOrDying */
    public boolean m_21224_() { return m_21223_() <= 0; }

    /** heal: LivingHealEvent may change or cancel the amount. */
    public void m_5634_(float amount) {
        var heal = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(heal) || heal.getAmount() <= 0) return;
        if (m_21223_() > 0) m_21153_(m_21223_() + heal.getAmount());
    }

    /** getAbsorptionAmount */
    public float m_6103_() { return absorption; }

    /** isUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_(); }

    /** setAbsorptionAmount */
    public void m_7911_(float amount) { absorption = Math.max(0, amount); }

    /** The host's own: starts or ends gliding (Player's startFallFlying/stopFallFlying). */
    protected void setFallFlying(boolean on) { fallFlying = on; }

    /** Stops using the held item (the host's input). */
    public void stopUsingItem() {
        usingHand = null;
        useItem = ItemStack.f_41583_;
    }
}
