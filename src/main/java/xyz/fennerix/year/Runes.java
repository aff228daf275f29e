/*
 * Registers six rune enchantments and one stave item for each, then applies the runes through
 * Forge event handlers. KINDS ties each rune's name and glyph to its enchantment, and a rune's
 * position in that list links its stave to it and sets the CustomModelData written on a carved
 * item. onAnvil turns a stave plus one item into a carved copy. onBreak, onHurt and tick then use
 * has() to check held or worn gear and apply each rune's effect. Every handler returns at once
 * when the RUNES option in YearConfig is off.
 */
package xyz.fennerix.year;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The six runes (custom enchantments), carved onto a tool or armour with a
 * Rune Stave at the anvil.
 */
public final class Runes {
    private Runes() {}

    /**
     * Every rune field below registers through this, and each handler reads the enchantment back
     * with get() on the returned RegistryObject.
     */
    static final DeferredRegister<Enchantment> ENCHANTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "auren_year");

    /** A rune: treasure-only, never traded or discovered, not on books, so it can only be carved. */
    private static final class Rune extends Enchantment {
        /**
         * All runes share VERY_RARE and the fixed overrides below, so the category and slots
         * passed here are the only things that set one rune apart from another.
         */
        Rune(EnchantmentCategory cat, EquipmentSlot... slots) {
            super(Rarity.VERY_RARE, cat, slots);
        }
        @Override public int m_6586_()  { return 1; }
        @Override public boolean m_6591_() { return true; }
        @Override public boolean m_6594_() { return false; }
        @Override public boolean m_6592_() { return false; }
        @Override public boolean isAllowedOnBooks() { return false; }
        @Override public int m_6183_(int level) { return 100; }
        @Override public int m_6175_(int level) { return 101; }
    }

    /**
     * The four armour slots, shared by Eolhx's registration and by the per-slot count in onHurt.
     */
    private static final EquipmentSlot[] ARMOUR =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static final RegistryObject<Enchantment> FEOH =
            ENCHANTS.register("feoh", () -> new Rune(EnchantmentCategory.DIGGER, EquipmentSlot.MAINHAND));
    public static final RegistryObject<Enchantment> UR =
            ENCHANTS.register("ur", () -> new Rune(EnchantmentCategory.WEAPON, EquipmentSlot.MAINHAND));
    public static final RegistryObject<Enchantment> THORN =
            ENCHANTS.register("thorn", () -> new Rune(EnchantmentCategory.ARMOR_CHEST, EquipmentSlot.CHEST));
    public static final RegistryObject<Enchantment> EOLHX =
            ENCHANTS.register("eolhx", () -> new Rune(EnchantmentCategory.ARMOR, ARMOUR));
    public static final RegistryObject<Enchantment> SIGEL =
            ENCHANTS.register("sigel", () -> new Rune(EnchantmentCategory.ARMOR_HEAD, EquipmentSlot.HEAD));
    public static final RegistryObject<Enchantment> TIR =
            ENCHANTS.register("tir", () -> new Rune(EnchantmentCategory.WEAPON, EquipmentSlot.MAINHAND));

    /** name, glyph, enchantment — index order fixes the stave CustomModelData. */
    record Kind(String name, String glyph, RegistryObject<Enchantment> enchant) {}

    /**
     * Declared after the six rune fields, so each Kind gets a RegistryObject that is already
     * assigned; a rune's list position is the index used by stave(), Stave.index and onAnvil, e.g.
     * thorn is 2.
     */
    static final List<Kind> KINDS = List.of(
            new Kind("feoh", "\u16a0", FEOH),
            new Kind("ur", "\u16a2", UR),
            new Kind("thorn", "\u16a6", THORN),
            new Kind("eolhx", "\u16c9", EOLHX),
            new Kind("sigel", "\u16cb", SIGEL),
            new Kind("tir", "\u16cf", TIR));

    /** The stave item that carves one rune. */
    public static final class Stave extends Item {
        /**
         * Position in KINDS; both the tooltip and onAnvil look the rune up through it, so it must
         * stay within 0 to 5.
         */
        final int index;

        public Stave(int index) {
            super(new Properties().m_41487_(16));
            this.index = index;
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level,
                            List<Component> lines, TooltipFlag flag) {
            // Adds one grey line: the glyph, then the translated key auren_year.rune.<name>.does,
            // e.g. auren_year.rune.ur.does for index 1.
            lines.add(Component.m_237113_(KINDS.get(index).glyph() + " ")
                    .m_7220_(Component.m_237115_("auren_year.rune."
                            + KINDS.get(index).name() + ".does"))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Registers the stave as rune_<name> in AurenYear.ITEMS; the supplier captures i, so the Stave
     * built later gets the matching index.
     */
    static RegistryObject<Item> stave(int i) {
        return AurenYear.ITEMS.register("rune_" + KINDS.get(i).name(), () -> new Stave(i));
    }

    /**
     * These fields must stay below KINDS, because stave() reads that list during static
     * initialisation and would hit null if they came first.
     */
    public static final RegistryObject<Item> STAVE_FEOH = stave(0);
    public static final RegistryObject<Item> STAVE_UR = stave(1);
    public static final RegistryObject<Item> STAVE_THORN = stave(2);
    public static final RegistryObject<Item> STAVE_EOLHX = stave(3);
    public static final RegistryObject<Item> STAVE_SIGEL = stave(4);
    public static final RegistryObject<Item> STAVE_TIR = stave(5);

    /**
     * Every handler and tick checks this gate first.
     */
    static boolean on() { return YearConfig.on(YearConfig.RUNES); }

    /**
     * An empty stack is rejected before the enchantment lookup, and any level above zero counts.
     */
    static boolean has(ItemStack s, RegistryObject<Enchantment> e) {
        return !s.m_41619_() && EnchantmentHelper.m_44843_(e.get(), s) > 0;
    }

    /**
     * True if the stack carries any of the six runes; onAnvil uses it so an item takes at most one
     * rune.
     */
    static boolean anyRune(ItemStack s) {
        for (Kind k : KINDS) if (has(s, k.enchant())) return true;
        return false;
    }

    /* ------------------------------------------------------------------- */
    /* Carving: a stave meets one tool or piece of armour at the anvil. */
    /* ------------------------------------------------------------------- */

    public static void onAnvil(AnvilUpdateEvent e) {
        // Acts only when the right slot holds a Stave, so any other right-hand item leaves the
        // anvil to its usual handling.
        if (!on() || !(e.getRight().m_41720_() instanceof Stave st)) return;
        ItemStack left = e.getLeft();
        Kind k = KINDS.get(st.index);
        // Refuses an empty left stack, one whose m_41613_ is not 1, one that already bears a rune,
        // or one the rune's enchantment rejects; returning without an output leaves the event
        // untouched.
        if (left.m_41619_() || left.m_41613_() != 1 || anyRune(left)
                || !k.enchant().get().m_6081_(left)) return;

        // The carved result is built on a copy, so the left input stack is not changed here.
        ItemStack out = left.m_41777_();
        out.m_41663_(k.enchant().get(), 1);
        // Model variant per rune.
        out.m_41784_().m_128405_("CustomModelData", 7301 + st.index);
        // Appends one lore line to any lore already present, then writes the list back. The line
        // is the glyph plus the translated rune name, in a fixed colour set by the lambda.
        CompoundTag display = out.m_41698_("display");
        ListTag lore = display.m_128437_("Lore", 8);
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_(k.glyph() + " ")
                        .m_7220_(Component.m_237115_("auren_year.rune." + k.name()))
                        .m_130938_(s -> s.m_178520_(0x8C6A3F).m_131155_(false)))));
        display.m_128365_("Lore", lore);

        // Costs three levels and takes one stave from the right slot, so a stack of 16 staves
        // leaves 15.
        e.setOutput(out);
        e.setCost(3);
        e.setMaterialCost(1);
    }

    /* ------------------------------------------------------------------- */
    /* Rune effects: extra drops, extra damage, thorns, warding armour. */
    /* ------------------------------------------------------------------- */

    public static void onBreak(BlockEvent.BreakEvent e) {
        // Skips breaks that are already cancelled, and any break not made by a ServerPlayer in a
        // ServerLevel.
        if (!on() || e.isCanceled()
                || !(e.getPlayer() instanceof ServerPlayer p)
                || !(e.getLevel() instanceof ServerLevel level)) return;
        ItemStack tool = p.m_21205_();
        // Needs Feoh on the main-hand tool, a false m_7500_, and a roll below 0.20, so about one
        // break in five adds a drop.
        if (!has(tool, FEOH) || p.m_7500_()
                || level.f_46441_.m_188500_() >= 0.20) return;
        // Drops are worked out again for the same state, position, block entity, player and tool,
        // and only the first stack is used.
        List<ItemStack> drops = Block.m_49874_(
                e.getState(), level, e.getPos(), level.m_7702_(e.getPos()), p, tool);
        // No bonus when the block would drop nothing.
        if (drops.isEmpty() || drops.get(0).m_41619_()) return;
        ItemStack more = drops.get(0).m_41777_();
        // The bonus is always a single item, whatever the size of the first drop, e.g. a first
        // drop of 4 still adds just 1.
        more.m_41764_(1);
        Block.m_49840_(level, e.getPos(), more);
    }

    /**
     * Keyed by the player who was hit, holding the UUID of the player who hit them and the time in
     * milliseconds. Only player-on-player hits are stored, a newer hit replaces the older entry,
     * and nothing here ever removes an entry.
     */
    private static final Map<UUID, Object[]> STRUCK = new ConcurrentHashMap<>();

    public static void onHurt(LivingHurtEvent e) {
        if (!on()) return;
        LivingEntity victim = e.getEntity();
        // When the source is not a living entity, the Ur, Tir and Thorn steps are skipped, but
        // Eolhx still applies.
        LivingEntity attacker = e.getSource().m_7639_() instanceof LivingEntity a ? a : null;
        float amount = e.getAmount();

        if (attacker != null) {
            ItemStack weapon = attacker.m_21205_();
            // Ur adds a flat 1.5 before any reduction, e.g. 6 becomes 7.5.
            if (has(weapon, UR)) amount += 1.5f;

            // Tir: striking back at the player who hit you within ten
            // seconds bites deeper.
            if (has(weapon, TIR) && victim instanceof ServerPlayer
                    && attacker instanceof ServerPlayer) {
                // Looks up who last hit the attacker; the bonus applies only if that was this
                // victim less than 10 000 ms ago.
                Object[] last = STRUCK.get(attacker.m_20148_());
                if (last != null && victim.m_20148_().equals(last[0])
                        && System.currentTimeMillis() - (long) last[1] < 10_000) {
                    amount += 3f;
                }
            }
            // Recorded after the Tir check, so the current blow can never count as its own
            // provocation.
            if (victim instanceof ServerPlayer && attacker instanceof ServerPlayer) {
                STRUCK.put(victim.m_20148_(),
                        new Object[]{attacker.m_20148_(), System.currentTimeMillis()});
            }

            // Thorn: one blow in four rebounds on the striker.
            if (has(victim.m_6844_(EquipmentSlot.CHEST), THORN) && attacker != victim
                    && victim.m_217043_().m_188500_() < 0.25) {
                // The rebound is a fixed 2.0 dealt straight to the attacker, separate from the
                // amount set on this event.
                attacker.m_6469_(victim.m_269291_().m_269374_(victim), 2.0f);
            }
        }

        // Eolhx: each carved armour piece cuts damage by 8%, counting up to three.
        int pieces = 0;
        // Counts one for each armour slot whose piece carries Eolhx.
        for (EquipmentSlot s : ARMOUR) if (has(victim.m_6844_(s), EOLHX)) pieces++;
        // Capped at three pieces: one piece gives ×0.92 and four give ×0.76, e.g. 7.5 damage with
        // two pieces becomes 6.3.
        if (pieces > 0) amount *= 1f - 0.08f * Math.min(3, pieces);
        // Always written back, after applying Ur, then Tir, then Eolhx in that order.
        e.setAmount(amount);
    }

    /**
     * Walks every player in the server's player list on each call; a Sigel helm gets both m_21195_
     * calls, and they repeat on every call for as long as it is worn.
     */
    public static void tick(MinecraftServer server) {
        if (!on()) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!has(p.m_6844_(EquipmentSlot.HEAD), SIGEL)) continue;
            p.m_21195_(MobEffects.f_19610_);
            p.m_21195_(MobEffects.f_216964_);
        }
    }
}
