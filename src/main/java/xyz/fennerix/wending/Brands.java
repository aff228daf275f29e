/*
 * Turns matter held in one hand into the item branded on a focus held in the other, as a timed job
 * kept in the player's Mana state. carve writes a target item id into the focus under
 * auren_wending_brand. start checks that brand against the source matter, computes the output
 * count, stores a focusWork job holding input and output, empties the source hand and spends mana.
 * tick, called repeatedly, counts the job down and then delivers its output, or hands back the
 * input if the work stops early. A player has at most one job, and each refusal a player can cause
 * is an IllegalArgumentException whose message is meant for them.
 */
package xyz.fennerix.wending;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wending.core.Matter;

// Brands: a carved focus turns same-Kind matter in the other hand into the carved item. Matter is
// spent, the focus is not.
public final class Brands {

    // Right-clicking a carved item that is not a BrandItem works like using a focus.
    public static void toolUse(PlayerInteractEvent.RightClickItem e) {
        // BrandItem handles its own use, so it is skipped here and the work is not started twice.
        if (!Config.on("brands") || e.getItemStack().m_41720_() instanceof BrandItem) {
            return;
        }
        if (!e.getItemStack().m_41782_() || !e.getItemStack().m_41783_().m_128441_("auren_wending_brand")) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p) || Mana.id(p) == null) {
            return;
        }
        try {
            if (p.m_6144_()) {
                Mana.snapshot(p, "rod");
            } else {
                start(p, e.getHand());
            }
        } catch (IllegalArgumentException error) {
            p.m_5661_(Component.m_237113_(error.getMessage()), true);
        }
        // The event is cancelled even when start threw, so a branded tool's normal use never runs
        // alongside the attempt.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    // Carve at a Graver's Bench with a graver in the main hand and a focus in the offhand. The focus
    // itself is not consumed.
    public static void carve(ServerPlayer p, String outputId) {
        if (!Kinds.ready()) {
            throw new IllegalArgumentException("Wending data is unavailable.");
        }
        if (!Config.on("brands") || !Config.on("skills") || !Mana.state(p).m_128471_("brands")) {
            throw new IllegalArgumentException("Learn Brands first.");
        }
        HitResult hit = p.m_19907_(5.0, 0f, false);
        // Not hitting a bench within the 5.0 hit test, or not being allowed to modify that block,
        // ends silently rather than with a message.
        if (!(hit instanceof BlockHitResult blockHit)
                || !p.m_9236_().m_8055_(blockHit.m_82425_()).m_60713_(Content.BENCH.get())
                || !p.m_142265_(p.m_284548_(), blockHit.m_82425_())) {
            return;
        }
        ItemStack focus = p.m_21206_();
        ItemStack graver = p.m_21205_();
        if ((!(focus.m_41720_() instanceof BrandItem) && !(focus.m_41720_() instanceof TieredItem))
                || !graver.m_150930_(Content.GRAVER.get())) {
            throw new IllegalArgumentException("Hold a Brand Graver, with a focus in the offhand.");
        }
        ResourceLocation id = ResourceLocation.m_135820_(outputId);
        // An unparsable or unknown output id is likewise ignored without feedback.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            return;
        }
        ItemStack target = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        Matter.Entry kind = Kinds.of(target);
        // Flesh can never be carved, even when its Kind is learned.
        if (kind == null || !Kinds.allowed(p, target.m_41720_()) || kind.kind() == Matter.Kind.Flesh
                || !Skills.canWork(p, kind.kind())) {
            throw new IllegalArgumentException("That Kind is not learned.");
        }
        // Overwrites any earlier brand on the focus; the focus itself stays in the offhand.
        focus.m_41784_().m_128359_("auren_wending_brand", id.toString());
        graver.m_41622_(1, p, living -> living.m_21190_(InteractionHand.MAIN_HAND));
        p.m_5661_(Component.m_237113_("The brand is carved."), true);
    }

    public static void start(ServerPlayer p, InteractionHand hand) {
        if (!Kinds.ready()) {
            throw new IllegalArgumentException("Wending data is unavailable.");
        }
        if (!Config.on("mana") || !Config.on("brands")) {
            return;
        }
        CompoundTag t = Mana.state(p);
        if (!t.m_128471_("brands")) {
            throw new IllegalArgumentException("Learn Brands before using a carved focus.");
        }
        if (Config.on("siteSync") && !t.m_128471_("siteReady")) {
            throw new IllegalArgumentException("Waiting for the site character record.");
        }
        if (t.m_128441_("focusWork")) {
            throw new IllegalArgumentException("Finish the current work first.");
        }
        ItemStack focus = p.m_21120_(hand);
        if (!(focus.m_41720_() instanceof BrandItem) && !(focus.m_41720_() instanceof TieredItem)) {
            throw new IllegalArgumentException("This item cannot hold a brand.");
        }
        // Source matter is always taken from the hand opposite the focus.
        InteractionHand sourceHand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack source = p.m_21120_(sourceHand);
        ResourceLocation id = ResourceLocation.m_135820_(focus.m_41784_().m_128461_("auren_wending_brand"));
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            throw new IllegalArgumentException("Carve a brand at a Graver's Bench first.");
        }
        ItemStack out = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        Matter.Entry sourceKind = Kinds.of(source);
        Matter.Entry outKind = Kinds.of(out);
        if (sourceKind == null || outKind == null || !Kinds.allowed(p, out.m_41720_())
                || sourceKind.kind() != outKind.kind() || sourceKind.kind() == Matter.Kind.Flesh
                || !Skills.canWork(p, outKind.kind())) {
            throw new IllegalArgumentException("Hold same-Kind matter in the other hand.");
        }
        // The count comes from Matter.output, given the source's total weight (Kind weight times
        // stack size), the target's unit weight and the configured loss. Anything below 1 or above
        // the output item's stack limit is refused, which also keeps the int cast below exact.
        long count = Matter.output(sourceKind.weight() * source.m_41613_(),
            outKind.weight(), Config.LOSS.get());
        if (count < 1 || count > out.m_41741_()) {
            throw new IllegalArgumentException("The output must fit a stack.");
        }
        out = out.m_255036_((int) count);
        out.m_41784_().m_128379_("auren_wending_wended", true);
        // Copies the source's auren_wending_origin value across so the wended output keeps it.
        if (source.m_41782_() && source.m_41783_().m_128403_("auren_wending_origin")) {
            out.m_41784_().m_128362_("auren_wending_origin", source.m_41783_().m_128342_("auren_wending_origin"));
        }
        CompoundTag job = new CompoundTag();
        job.m_128365_("input", source.m_41739_(new CompoundTag()));
        job.m_128365_("output", out.m_41739_(new CompoundTag()));
        int tier = focus.m_41720_() instanceof BrandItem item ? item.tier : 0;
        // Tier 0 gives 60, tier 1 gives 40 and tier 2 gives 20; tick removes 20 per call.
        job.m_128405_("ticks", 60 - tier * 20);
        t.m_128365_("focusWork", job);
        // The source hand is emptied only after the job holding a copy of the input is stored, so
        // the input lives in exactly one place.
        p.m_21008_(sourceHand, ItemStack.f_41583_);
        State.get(p.f_8924_).changed(t);
        // The toll base is the square root of total weight over 100. Weight 25 with 16 items gives
        // sqrt(4) = 2, scaled to 1.7 at tier 1 before Mana.toll adjusts it.
        Mana.spend(p, Mana.toll(p, Math.sqrt(sourceKind.weight() * source.m_41613_() / 100.0)
                * (1 - tier * 0.15)));
        if (Config.on("effects")) {
            Effects.performance(p, true);
        }
    }

    public static void tick(ServerPlayer p) {
        CompoundTag t = Mana.state(p);
        if (!t.m_128441_("focusWork")) {
            return;
        }
        CompoundTag work = t.m_128469_("focusWork");
        int ticks = work.m_128451_("ticks");
        // The countdown only proceeds while brands and mana stay enabled and p.m_6084_() holds.
        // Otherwise the job falls through to delivery with whatever it still holds.
        if (ticks > 0 && Config.on("brands") && Config.on("mana") && p.m_6084_()) {
            work.m_128405_("ticks", Math.max(0, ticks - 20));
            State.get(p.f_8924_).m_77762_();
            // On the call that reaches zero, the input is dropped and the skill is credited, so
            // the next call finds only output. With 40 ticks, the first call goes 40→20, the
            // second goes 20→0 and completes, and the third delivers.
            if (ticks <= 20) {
                work.m_128473_("input");
                Skills.completed(p, 1);
            }
            return;
        }
        // Interrupted work hands back its input, finished work its output. Whatever does not fit in
        // the inventory stays pending for the next tick.
        ItemStack stack = ItemStack.m_41712_(work.m_128469_(
            work.m_128441_("input") ? "input" : "output"));
        // The same stack object given to the insert attempt is what gets written back below, so
        // whatever that attempt left in it stays pending.
        if (p.m_150109_().m_36054_(stack)) {
            t.m_128473_("focusWork");
            State.get(p.f_8924_).changed(t);
        } else {
            work.m_128365_(work.m_128441_("input") ? "input" : "output",
                stack.m_41739_(new CompoundTag()));
            State.get(p.f_8924_).m_77762_();
        }
    }
}
