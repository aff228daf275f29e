/*
 * Registers ten treasure enchantments under the auren_laf namespace and applies their effects from
 * four entry points: an item attribute modifier event, a break speed event, a living hurt event
 * and a per-player tick. Every handler first checks LafConfig.ENCHANTS and returns at once when it
 * is off, so turning it off stops all effects without unregistering anything. Levels are always
 * read through lvl, which returns 0 for a stack where m_41619_ holds. The enchantment objects
 * carry only their Treasure settings; all behaviour lives in the handlers.
 */
package xyz.fennerix.laf;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Bespoke treasure enchantments. Effects apply only at the use sites:
 * attribute modifiers, break speed, hurt events and a per-player tick.
 */
public final class Enchants {
    private Enchants() {}

    /**
     * Entries added through reg are created only when Forge fires registration for this register;
     * until then the RegistryObject fields below cannot be resolved with get().
     */
    static final DeferredRegister<Enchantment> REGISTER =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "auren_laf");

    /**
     * Treasure, not discoverable: not tradeable and never rolled by vanilla
     * enchanting.
     */
    private static final class Treasure extends Enchantment {
        /**
         * Level cap returned by the m_6586_ override; each enchantment's value is the max argument
         * passed to reg.
         */
        private final int max;

        Treasure(EnchantmentCategory category, int max, EquipmentSlot... slots) {
            // Every enchantment here shares Rarity.RARE; only category, cap and slots differ
            // between them.
            super(Rarity.RARE, category, slots);
            this.max = max;
        }

        @Override public int m_6586_() { return max; }
        @Override public boolean m_6591_() { return true; } // treasure only
        @Override public boolean m_6594_() { return false; }
        @Override public boolean m_6592_() { return false; }
        /**
         * Linear in level: level 1 gives 24, level 2 gives 33 and level 4 gives 51. m_6175_ adds a
         * fixed 30 on top, so level 2 gives 63 there.
         */
        @Override public int m_6183_(int level) { return 15 + 9 * level; }
        @Override public int m_6175_(int level) { return m_6183_(level) + 30; }
    }

    private static RegistryObject<Enchantment> reg(String name, EnchantmentCategory category,
            int max, EquipmentSlot... slots) {
        // The register runs the supplier at registration time, building a new Treasure that
        // captures this category, cap and slots array.
        return REGISTER.register(name, () -> new Treasure(category, max, slots));
    }

    // --- the enchantments ----------------------------------------------------
    public static final RegistryObject<Enchantment> STANBITE = reg("stanbite",
            EnchantmentCategory.DIGGER, 3, EquipmentSlot.MAINHAND);
    /**
     * MORGENGIEFU and REGNWEARD both use the chest category and slot; tick reads the first from
     * the chest slot and onHurt reads the second.
     */
    public static final RegistryObject<Enchantment> MORGENGIEFU = reg("morgengiefu",
            EnchantmentCategory.ARMOR_CHEST, 1, EquipmentSlot.CHEST);
    public static final RegistryObject<Enchantment> FOXFOT = reg("foxfot",
            EnchantmentCategory.ARMOR_FEET, 3, EquipmentSlot.FEET);
    public static final RegistryObject<Enchantment> NIHTSCEADU = reg("nihtsceadu",
            EnchantmentCategory.ARMOR_HEAD, 1, EquipmentSlot.HEAD);
    public static final RegistryObject<Enchantment> GLEDHAND = reg("gledhand",
            EnchantmentCategory.WEAPON, 2, EquipmentSlot.MAINHAND);
    public static final RegistryObject<Enchantment> REGNWEARD = reg("regnweard",
            EnchantmentCategory.ARMOR_CHEST, 2, EquipmentSlot.CHEST);
    public static final RegistryObject<Enchantment> ATTORBITE = reg("attorbite",
            EnchantmentCategory.WEAPON, 2, EquipmentSlot.MAINHAND);
    /**
     * The cap of 4 bounds the wyrmbana bonus in onHurt at 2.5 × 4 = 10 extra damage.
     */
    public static final RegistryObject<Enchantment> WYRMBANA = reg("wyrmbana",
            EnchantmentCategory.WEAPON, 4, EquipmentSlot.MAINHAND);
    public static final RegistryObject<Enchantment> EARDFAEST = reg("eardfaest",
            EnchantmentCategory.ARMOR_LEGS, 3, EquipmentSlot.LEGS);
    /**
     * The hordweard level itself becomes the modifier amount in onAttributes, so level 2 adds 2.
     */
    public static final RegistryObject<Enchantment> HORDWEARD = reg("hordweard",
            EnchantmentCategory.ARMOR_HEAD, 2, EquipmentSlot.HEAD);

    /** Wyrms for the purposes of wyrmbana, defined by an entity type tag. */
    private static final TagKey<EntityType<?>> WYRMS =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("auren_laf", "wyrms"));

    // Fixed UUIDs so re-applied modifiers replace rather than duplicate.
    private static final UUID FOOT = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6e1c1");
    /**
     * Each modifier has its own UUID, one per slot it is added for, so the foxfot, eardfaest and
     * hordweard modifiers never replace one another.
     */
    private static final UUID FAST = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6e1c2");
    private static final UUID WARD = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6e1c3");

    private static boolean on() {
        // Read on every handler call, so a config change takes effect on the next event.
        return LafConfig.ENCHANTS.get();
    }

    private static int lvl(RegistryObject<Enchantment> e, ItemStack stack) {
        // Returns 0 without querying enchantments when m_41619_ holds for the stack; otherwise
        // returns the level that getEnchantmentLevel reports, which is 0 when the enchantment is
        // absent.
        return stack.m_41619_() ? 0 : stack.getEnchantmentLevel(e.get());
    }

    // --- attribute-modifying enchantments --------------------------------------

    /** foxfot, eardfaest and hordweard add attribute modifiers per level
     *  through the modifier event, never a tick. */
    public static void onAttributes(ItemAttributeModifierEvent e) {
        if (!on()) return;
        ItemStack s = e.getItemStack();
        // Stacks for which m_41793_ is false are skipped before any level is looked up.
        if (!s.m_41793_()) return;
        // The branches are exclusive by slot type, so a stack only adds the modifier for the slot
        // this event asks about. Example: foxfot 3 gives 0.05 × 3 = 0.15 with MULTIPLY_BASE, a 15%
        // share of the attribute's base value.
        if (e.getSlotType() == EquipmentSlot.FEET && lvl(FOXFOT, s) > 0) {
            e.addModifier(Attributes.f_22279_, new AttributeModifier(FOOT, "auren_laf.foxfot",
                    0.05 * lvl(FOXFOT, s), AttributeModifier.Operation.MULTIPLY_BASE));
        } else if (e.getSlotType() == EquipmentSlot.LEGS && lvl(EARDFAEST, s) > 0) {
            // ADDITION of 0.15 per level, so eardfaest 3 adds 0.45 to the attribute.
            e.addModifier(Attributes.f_22278_, new AttributeModifier(FAST, "auren_laf.eardfaest",
                    0.15 * lvl(EARDFAEST, s), AttributeModifier.Operation.ADDITION));
        } else if (e.getSlotType() == EquipmentSlot.HEAD && lvl(HORDWEARD, s) > 0) {
            e.addModifier(Attributes.f_22286_, new AttributeModifier(WARD, "auren_laf.hordweard",
                    lvl(HORDWEARD, s), AttributeModifier.Operation.ADDITION));
        }
    }

    /** stanbite: +10% mining speed per level on stone. */
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (!on()) return;
        // Only the main-hand stack counts, and only when m_41793_ holds for it.
        if (e.getEntity().m_21205_().m_41793_()) {
            int l = lvl(STANBITE, e.getEntity().m_21205_());
            // A block in either the vanilla block tag or the Forge stone tag qualifies.
            if (l > 0 && (e.getState().m_204336_(BlockTags.f_13061_)
                    || e.getState().m_204336_(Tags.Blocks.STONE))) {
                // Multiplies whatever speed earlier listeners left, so stanbite 3 turns a speed of
                // 6 into 6 × 1.3 = 7.8.
                e.setNewSpeed(e.getNewSpeed() * (1f + 0.1f * l));
            }
        }
    }

    /** regnweard cuts tagged damage by 25% per level; gledhand on-hit fire;
     *  attorbite poison chance; wyrmbana bonus vs wyrms. */
    public static void onHurt(LivingHurtEvent e) {
        if (!on()) return;
        LivingEntity hurt = e.getEntity();
        // This runs before the striker effects below, so the reduction applies to the incoming
        // amount, and any wyrmbana bonus added later is not reduced.
        if (e.getSource().m_269533_(DamageTypeTags.f_268725_)) {
            int l = lvl(REGNWEARD, hurt.m_6844_(EquipmentSlot.CHEST));
            // Level 1 keeps 75% of the damage and level 2 keeps 50%; 10 damage at level 2 becomes
            // 5.
            if (l > 0) e.setAmount(e.getAmount() * (1f - 0.25f * l));
        }
        // Requires m_7639_ to give a living entity and m_7640_ to give that same entity, so the
        // weapon that is read is always that one entity's main-hand stack.
        if (e.getSource().m_7639_() instanceof LivingEntity striker
                && e.getSource().m_7640_() == striker) {
            ItemStack weapon = striker.m_21205_();
            // All three levels come from the same stack, so a weapon carrying several of these
            // enchantments applies each of their effects on a single hit.
            int ember = lvl(GLEDHAND, weapon);
            int venom = lvl(ATTORBITE, weapon);
            int bane = lvl(WYRMBANA, weapon);
            // Called with 2 per level: 2 at gledhand 1 and 4 at gledhand 2.
            if (ember > 0) hurt.m_20254_(2 * ember);
            // m_188503_(5) yields 0 to 4, so the chance is venom in 5: 20% at level 1 and 40% at
            // level 2. The effect lasts 80 ticks at amplifier 0 and names the striker as its
            // source.
            if (venom > 0 && striker.m_217043_().m_188503_(5) < venom) {
                hurt.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 80, 0), striker);
            }
            // The target's type must be in the wyrms tag; the flat bonus is added after any
            // regnweard cut, e.g. 2.5 × 4 = 10 at wyrmbana 4.
            if (bane > 0 && hurt.m_6095_().m_204039_(WYRMS)) {
                e.setAmount(e.getAmount() + 2.5f * bane);
            }
        }
    }

    // --- passive ticks -----------------------------------------------------------

    static void tick(ServerPlayer p) {
        // Both effects are checked again on every call; nothing is stored between calls.
        if (!on()) return;
        // nihtsceadu: 16 s of night vision at light 7 or below.
        if (lvl(NIHTSCEADU, p.m_6844_(EquipmentSlot.HEAD)) > 0
                && p.m_9236_().m_46803_(p.m_20183_()) <= 7) {
            // Each qualifying call applies a fresh 320-tick instance, so the effect keeps going
            // while the player stays in low light and lapses within 16 s of leaving it.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 320, 0, true, false, false));
        }
        // morgengiefu: heals during the morning (day time below 6000).
        long time = p.m_9236_().m_46468_() % 24000L;
        // The time is taken modulo 24000 so every day repeats; e.g. 30000 gives 6000, which is not
        // below 6000, so no healing happens.
        if (lvl(MORGENGIEFU, p.m_6844_(EquipmentSlot.CHEST)) > 0
                && time < 6000 && p.m_21223_() < p.m_21233_()) {
            // Healing only happens while health is below the m_21233_ value, so a player at full
            // health gets nothing; how fast health comes back depends on how often tick is called.
            p.m_5634_(1f); // one point, half a heart
        }
    }
}
