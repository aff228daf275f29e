/*
 * Handles the Rinc forge's right-click flow, stores each item's forge level in its tag under
 * LEVEL, and turns that level into bonuses through event handlers. onUseBlock checks, in order:
 * the player, the block, the lineage and a nearby hearth. It then either grants the mark or checks
 * the token for the next level. onAttributes and onBreakSpeed read the stored level each time an
 * event fires. tick keeps the player's mark modifiers in line with the soul flag.
 */
package xyz.fennerix.blot;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

/**
 * The Rinc forge. Shift-right-clicking an anvil with a lit hearth nearby raises the forge level
 * of the tool or armour in the main hand by one, paid with the right token in the offhand.
 * Levels give armour, attack or break-speed bonuses; at level five, with an empty main hand,
 * the smith can take the smith's mark.
 */
public final class ForgeRites {
    public static final String LEVEL = "auren_forge";
    private ForgeRites() {}

    /**
     * These fixed ids let tick find, and later remove, the modifiers it added; they differ only in
     * the last digit.
     */
    private static final UUID WORK = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6f0a1");
    private static final UUID MARK = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6f0a2");
    private static final TagKey<Item> BOSS_PARTS =
            TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation("auren_blot", "boss_parts"));

    /**
     * When this returns false, tick strips the mark bonuses and the item bonus handlers add
     * nothing.
     */
    static boolean on() { return BlotConfig.FORGE.get(); }

    /** Forge levels on a weapon/armour piece (0-5). */
    public static int level(ItemStack stack) {
        // An item with no tag, or with no LEVEL key, reads as 0.
        return stack.m_41782_() ? stack.m_41783_().m_128451_(LEVEL) : 0;
    }

    /** A lit campfire or lit furnace within 3 blocks sideways and 1 up or down of the anvil. */
    private static boolean hearthNear(ServerLevel level, BlockPos anvil) {
        // Scans a 7×3×7 box of 147 positions and returns at the first lit hearth found.
        for (BlockPos at : BlockPos.m_121940_(anvil.m_7918_(-3, -1, -3), anvil.m_7918_(3, 1, 3))) {
            BlockState st = level.m_8055_(at);
            if (st.m_60734_() instanceof CampfireBlock && st.m_61143_(CampfireBlock.f_51227_)) return true;
            if (st.m_60713_(Blocks.f_50620_) && st.m_61143_(AbstractFurnaceBlock.f_48684_)) return true;
        }
        return false;
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || !p.m_6144_()
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        ServerLevel level = p.m_284548_();
        if (!level.m_8055_(e.getPos()).m_204336_(BlockTags.f_13033_)) return;
        if (!"rinc".equals(Other.lineage(p))) return;
        // The event is cancelled before the hearth and token checks, so an anvil handled here
        // never runs its usual use, even when the attempt then fails.
        e.setCanceled(true);
        if (!hearthNear(level, e.getPos())) {
            p.m_5661_(Component.m_237115_("auren_blot.forge.cold").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        ItemStack work = p.m_21205_();
        ItemStack token = p.m_21206_();
        if (work.m_41619_()) { mark(p, token); return; } // bare-hand shift-right: the mark, if earned

        if (!(work.m_41720_() instanceof TieredItem
                || work.m_41720_() instanceof ArmorItem) || work.m_41741_() != 1) return; // unstackable gear only
        int now = level(work);
        if (now >= 5) { p.m_5661_(Component.m_237115_("auren_blot.forge.done")
                .m_130940_(ChatFormatting.GRAY), true); return; }
        int next = now + 1;
        boolean ok;
        // Levels follow a cycle: 1 and 3 need the line token, 2 and 4 the night token, and 5 an
        // item from the boss tag.
        if (next == 5) {
            // The last level takes an item from the boss_parts tag
            ok = token.m_204117_(BOSS_PARTS);
            if (ok) token.m_41774_(1);
        } else if (next % 2 == 1) {
            // odd levels: the token while standing on a line; an empty one is handed back
            ok = token.m_150930_(Items.f_42447_) && AurenApi.lineAt(level, p.m_20185_(), p.m_20189_()) != null;
            // For odd levels the held token is not shrunk; it is replaced in the offhand by a new
            // stack of another item.
            if (ok) p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42446_));
        } else {
            // even levels: the token at night, in moon phase 0, under open sky
            ok = token.m_150930_(Items.f_151049_) && level.m_46462_()
                    && level.m_46941_() == 0 && level.m_45527_(e.getPos().m_7494_());
            if (ok) token.m_41774_(1);
        }
        if (!ok) { p.m_5661_(Component.m_237115_("auren_blot.forge.wrong")
                .m_130940_(ChatFormatting.GRAY), true); return; }

        // The level is written only after the token has been paid, so a failed attempt leaves the
        // item unchanged.
        work.m_41784_().m_128405_(LEVEL, next);
        // Levels 1 and 3 play one sound; levels 2, 4 and 5 play the other.
        level.m_5594_(null, e.getPos(), next % 2 == 1 && next != 5 ? SoundEvents.f_11937_
                : SoundEvents.f_11671_, SoundSource.BLOCKS, 1.0F, 0.9F);
        level.m_8767_(ParticleTypes.f_123756_, e.getPos().m_123341_() + 0.5, e.getPos().m_123342_() + 1.1,
                e.getPos().m_123343_() + 0.5, 8, 0.2, 0.1, 0.2, 0.0);
        // Smithing experience through the optional Laf mod, when present
        Other.riteDone(p, "forge_first");
        try {
            Class.forName("xyz.fennerix.laf.LafApi")
                    .getMethod("gain", ServerPlayer.class, String.class, int.class)
                    .invoke(null, p, "smithing", 40 * next);
        } catch (ReflectiveOperationException ignored) {}
    }

    /** The smith's mark: granted once, for a level-five piece held in the offhand, at a cost in health. */
    private static void mark(ServerPlayer p, ItemStack offhand) {
        Souls.Soul s = AurenApi.soul(p);
        // Granted once: a soul already flagged gets nothing more, so the health cost is paid only
        // once.
        if (s == null || level(offhand) < 5 || s.more.m_128471_("smith_mark")) return;
        s.more.m_128379_("smith_mark", true);
        AurenApi.soulChanged(p.f_8924_);
        // Costs 4 health, the price of the mark.
        p.m_6469_(p.m_269291_().m_269047_(), 4.0F);
        p.m_213846_(Component.m_237115_("auren_blot.forge.marked").m_130940_(ChatFormatting.ITALIC));
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12031_, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    /** Keeps the mark's armour and attack bonuses in step with whether the player bears it. */
    static void tick(ServerPlayer p) {
        AttributeInstance armor = p.m_21051_(Attributes.f_22284_);
        AttributeInstance attack = p.m_21051_(Attributes.f_22281_);
        // With the forge off, marked is false, so any existing mark modifiers are removed.
        Souls.Soul s = on() ? AurenApi.soul(p) : null;
        boolean marked = s != null && s.more.m_128471_("smith_mark");
        // A modifier is added or removed only when its presence differs from the flag, so calling
        // this every tick changes nothing once they agree.
        if (armor != null && (armor.m_22111_(MARK) != null) != marked) {
            if (marked) armor.m_22118_(new AttributeModifier(
                    MARK, "auren_blot.smith_mark", 2.0, AttributeModifier.Operation.ADDITION));
            else armor.m_22120_(MARK);
        }
        if (attack != null && (attack.m_22111_(MARK) != null) != marked) {
            if (marked) attack.m_22118_(new AttributeModifier(
                    MARK, "auren_blot.smith_mark", 1.0, AttributeModifier.Operation.ADDITION));
            else attack.m_22120_(MARK);
        }
    }

    public static void onAttributes(ItemAttributeModifierEvent e) {
        int lvl = level(e.getItemStack());
        if (lvl <= 0 || !on()) return;
        Item item = e.getItemStack().m_41720_();
        // Armour counts only in its own slot. The id is built from the slot name, so each slot
        // gets a stable id of its own. Level 4 adds 0.5×4 = 2 armour.
        if (item instanceof ArmorItem a && a.m_40402_() == e.getSlotType())
            e.addModifier(Attributes.f_22284_, new AttributeModifier(UUID.nameUUIDFromBytes(
                    ("auren_forge_" + e.getSlotType()).getBytes()), "auren_blot.forge", 0.5 * lvl, AttributeModifier.Operation.ADDITION));
        else if (e.getSlotType() == EquipmentSlot.MAINHAND
                && (item instanceof SwordItem || item instanceof TieredItem))
            e.addModifier(Attributes.f_22281_, new AttributeModifier(WORK, "auren_blot.forge",
                    0.5 * lvl, AttributeModifier.Operation.ADDITION));
    }

    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (!on()) return;
        int lvl = level(e.getEntity().m_21205_());
        if (lvl > 0 && e.getEntity().m_21205_().m_41720_() instanceof TieredItem)
            e.setNewSpeed(e.getNewSpeed() * (1.0F + 0.04F * lvl));
    }
}
