/*
 * A single-stack item that stores fuel units in its tag under "fill", along with the game time of
 * the last change under "at". fill works out the current level, and for the "solith" relic tier it
 * adds units for the time passed since "at". drain and fillUp store that computed level together
 * with the new time, so any refill already earned is kept. Right-clicking takes fuel from the
 * inventory, using it on a block takes fuel from that block, and the tooltip and bar show the
 * level.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import xyz.fennerix.wending.core.Energy;

/** Lantern that stores fuel units in its item tag; relic lanterns refill over game time. */
public final class LanternItem extends Item {
	public final String tier;
	public LanternItem(String tier) {
		super(new Properties().m_41487_(1).m_41486_());
		this.tier = tier;
	}
	/**
	 * Capacity is looked up by tier in Energy.LANTERNS each time it is called.
	 */
	public int capacity() { return Energy.LANTERNS.get(tier); }
	public boolean endless() { return false; }
	public boolean relic() { return tier.equals("solith"); }

	public int fill(ItemStack stack, long now) {
		CompoundTag tag = stack.m_41784_();
		int fill = tag.m_128451_("fill");
		// 200 ticks is ten seconds at 20 ticks per second. For example, fill 3 stored at tick 1000
		// and read at tick 1600 gives 3 + 3 = 6, capped at capacity.
		if (relic()) { // One unit every ten seconds, capped at one full Solith lantern.
			// A stored time later than now counts as no elapsed time.
			long since = Math.max(0L, now - tag.m_128454_("at"));
			fill = (int) Math.min(capacity(), fill + since / 200L);
		}
		// Non-relic lanterns do not refill, but the stored value is still capped in case capacity
		// has gone down.
		return Math.min(capacity(), fill);
	}

	public void drain(ItemStack stack, int units, long now) {
		// Draining more than the lantern holds leaves it at zero, never negative.
		int left = Math.max(0, fill(stack, now) - units);
		stack.m_41784_().m_128405_("fill", left);
		stack.m_41784_().m_128356_("at", now);
	}

	public int fillUp(ItemStack stack, int units, long now) {
		int before = fill(stack, now);
		int after = Math.min(capacity(), before + units);
		stack.m_41784_().m_128405_("fill", after);
		stack.m_41784_().m_128356_("at", now);
		// Returns the units actually added, which is less than requested when capacity cuts it
		// off.
		return after - before;
	}

	@Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Refuelling runs only on the server and only when the player check passes; otherwise the
		// use is passed on unchanged.
		if (level.f_46443_ || !player.m_6144_()) return InteractionResultHolder.m_19098_(stack);
		Inventory inv = player.m_150109_();
		for (int i = 0; i < inv.m_6643_(); i++) {
			ItemStack fuel = inv.m_8020_(i);
			int units = Fuel.itemUnits(fuel);
			// Slots are scanned in order, and one item is taken from the first fuel whose units
			// fit without overflowing. For example, with capacity 16 and fill 10, a fuel worth 8
			// is skipped and one worth 4 is used.
			if (units > 0 && fill(stack, level.m_46467_()) + units <= capacity()) {
				fuel.m_41774_(1);
				fillUp(stack, units, level.m_46467_());
				level.m_5594_(null, player.m_20183_(), Sounds.LANTERN_BREATH.get(), SoundSource.PLAYERS, .6f, 1f);
				return InteractionResultHolder.m_19090_(stack);
			}
		}
		player.m_5661_(Component.m_237115_("auren_wending.lantern.no_fuel"), true);
		return InteractionResultHolder.m_19100_(stack);
	}

	@Override public InteractionResult m_6225_(UseOnContext ctx) {
		if (ctx.m_43725_().f_46443_ || !(ctx.m_43723_() instanceof ServerPlayer p)) return InteractionResult.PASS;
		BlockPos pos = ctx.m_8083_();
		int units = Fuel.litUnits(p.m_284548_(), pos, ctx.m_43725_().m_8055_(pos));
		// Blocks that give no units leave the use to other handlers.
		if (units <= 0) return InteractionResult.PASS;
		if (!p.m_142265_(ctx.m_43725_(), pos)) return InteractionResult.PASS;
		// The block is spent before filling, and fillUp throws away any units beyond capacity.
		Fuel.gutter(p, pos);
		fillUp(ctx.m_43722_(), units, ctx.m_43725_().m_46467_());
		return InteractionResult.CONSUME;
	}

	@Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
		// With no level, such as in some tooltip contexts, time 0 is used.
		long now = level == null ? 0 : level.m_46467_();
		lines.add(Component.m_237110_("auren_wending.lantern.fill", fill(stack, now), capacity()).m_130940_(ChatFormatting.GOLD));
		if (relic()) lines.add(Component.m_237115_("auren_wending.lantern.never_out").m_130940_(ChatFormatting.DARK_GREEN));
	}
	@Override public boolean m_142522_(ItemStack stack) { return true; }
	@Override public int m_142158_(ItemStack stack) {
		// The bar uses the stored fill without relic refill, scaled to 13 steps; for example 10 of
		// 20 gives 6.5, which rounds to 7.
		return Math.round(13f * Math.min(1f, stack.m_41784_().m_128451_("fill") / (float) capacity()));
	}
	@Override public int m_142159_(ItemStack stack) { return 0xE8A23A; }
}
