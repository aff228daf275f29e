/*
 * Handles the hob's campfire interactions and its dawn work. Milk at a lit campfire records the
 * feeding day on the nearest hearth in FolcData. tick, driven by Folc.tick, runs work at dawn for
 * each hearth fed the day before and counts the night. Clothes retire a hearth that has worked at
 * least once. work bonemeals crops and moves dropped items into a container, merging stacks
 * through put.
 */
package xyz.fennerix.auren.folc;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.wede.Garments;

/**
 * The hob — a small kept person who lives by a hearth and minds it.
 *
 * <p>Feed it milk at a lit campfire and at the next dawn it works: it
 * bonemeals nearby crops and puts the loose items lying around into a
 * container near the hearth.
 *
 * <p>Give it clothes (a cloak, a hood or leather armour) once it has worked
 * at least one night, and it leaves for good.
 */
public final class Hob {
	/** How far from its hearth the hob will still think of work. */
	private static final int REACH = 10;

	private Hob() {}

	public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!AurenConfig.folcHob() || event.getHand() != InteractionHand.MAIN_HAND) return;
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
		BlockPos pos = event.getPos();
		BlockState state = level.m_8055_(pos);
		if (!(state.m_60734_() instanceof CampfireBlock) || !state.m_61143_(CampfireBlock.f_51227_)) return;
		ItemStack held = event.getItemStack();
		boolean milk = held.m_150930_(Items.f_42455_);
		boolean clothes = Garments.isCloak(held) || Garments.isHood(held)
				|| held.m_41720_() instanceof ArmorItem a && a.m_40401_() == ArmorMaterials.LEATHER;
		if (!milk && !clothes) return;

		FolcData data = FolcData.get(level.m_7654_());
		FolcData.Hearth hearth = home(data, pos);
		// Cancelled before the eligibility checks, so even a refused offering never reaches the
		// campfire's own use; home leaves a hearth entry behind even then.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (clothes) {
			if (hearth.nights <= 0 || hearth.gone) return; // only a hob that has worked can be sent off
			hearth.gone = true;
			held.m_41774_(1);
			level.m_5594_(null, pos, SoundEvents.f_11951_, SoundSource.NEUTRAL, 0.8f, 1.4f);
			Folc.puff(level, ParticleTypes.f_123759_, pos, 12);
			AurenMod.LOG.info("Auren: the hob at {} was given clothes by {} and has left for good",
					pos.m_123344_(), player.m_36316_().getName());
			data.m_77762_();
			return;
		}
		if (!player.m_7500_()) {
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
		}
		level.m_5594_(null, pos, SoundEvents.f_11778_, SoundSource.BLOCKS, 0.6f, 1.2f);
		// The hob works at the dawn after the day it was fed.
		hearth.fedDay = level.m_46468_() / 24000L;
		data.m_77762_();
	}

	private static FolcData.Hearth home(FolcData data, BlockPos pos) {
		for (Map.Entry<BlockPos, FolcData.Hearth> e : data.hearths.entrySet()) {
			// The first stored hearth closer than 16 blocks wins, in HashMap order, so two
			// campfires ten blocks apart share one hearth.
			if (e.getKey().m_123314_(pos, 16)) return e.getValue();
		}
		return data.hearths.computeIfAbsent(pos.m_7949_(), k -> new FolcData.Hearth());
	}

	/** Once each dawn, every hearth fed the day before gets a night's work. */
	static void tick(ServerLevel level) {
		long day = level.m_46468_() / 24000L;
		long time = level.m_46468_() % 24000L;
		FolcData data = FolcData.get(level.m_7654_());
		// Runs only while the day time is at most 1000 and only once per day. If no call lands in
		// that window, that dawn is missed.
		if (time > 1000L || data.lastDawn == day) return;
		data.lastDawn = day;
		// Marked dirty here, before the loop, so the nights counts raised below are saved too.
		data.m_77762_();
		for (Map.Entry<BlockPos, FolcData.Hearth> e : data.hearths.entrySet()) {
			FolcData.Hearth hearth = e.getValue();
			if (hearth.gone || hearth.fedDay != day - 1) continue; // not fed yesterday: no work
			// A hearth skipped here gets no second chance, because at the next dawn fedDay no
			// longer equals day - 1.
			if (!level.m_46805_(e.getKey())) continue;             // nowhere to do the work, so the count waits
			work(level, e.getKey());
			hearth.nights++;
		}
	}

	/** Bonemeals unripe crops around the hearth and tidies loose
	 *  items into the first container with at least nine slots. Returns {crops, items}. */
	public static int[] work(ServerLevel level, BlockPos hearth) {
		int tended = 0;
		int tidied = 0;
		// The crop box spans 21 by 5 by 21 blocks around the hearth and is scanned in a fixed
		// order, so the twelve-crop limit favours the crops met first.
		for (BlockPos p : BlockPos.m_121940_(hearth.m_7918_(-REACH, -2, -REACH), hearth.m_7918_(REACH, 2, REACH))) {
			if (tended >= 12) break; // at most twelve crops a night
			BlockState state = level.m_8055_(p);
			if (state.m_60734_() instanceof CropBlock crop
					&& !crop.m_52307_(state) && crop.m_7370_(level, p, state, false)) {
				crop.m_214148_(level, level.f_46441_, p.m_7949_(), state);
				tended++;
			}
		}
		Container store = null;
		// The container search reaches one block higher than the crop box, and the first
		// qualifying block entity in scan order is used.
		for (BlockPos p : BlockPos.m_121940_(hearth.m_7918_(-REACH, -2, -REACH), hearth.m_7918_(REACH, 3, REACH))) {
			if (level.m_7702_(p) instanceof Container c && c.m_6643_() >= 9) {
				store = c;
				break;
			}
		}
		if (store == null) return new int[]{tended, tidied};
		// The item box is the hearth block grown by 10, 3 and 10 on each side.
		List<ItemEntity> loose = level.m_45976_(ItemEntity.class,
				new AABB(hearth).m_82377_(REACH, 3, REACH));
		for (ItemEntity item : loose) {
			ItemStack left = put(store, item.m_32055_());
			if (left.m_41619_()) item.m_146870_();
			else item.m_32045_(left);
			// Counted for every entity handled, even one whose stack could not be moved at all.
			tidied++;
		}
		// Merges change slot stacks directly, so the container is flagged as changed once, here.
		store.m_6596_();
		return new int[]{tended, tidied};
	}

	/** Seats a stack as far as the container's room allows; returns what could not be seated. */
	private static ItemStack put(Container store, ItemStack stack) {
		ItemStack rest = stack.m_41777_();
		// Stops as soon as nothing is left. An empty slot that accepts the item takes the whole
		// remainder at once.
		for (int i = 0; i < store.m_6643_() && !rest.m_41619_(); i++) {
			ItemStack there = store.m_8020_(i);
			if (there.m_41619_()) {
				if (store.m_7013_(i, rest)) {
					store.m_6836_(i, rest);
					return ItemStack.f_41583_;
				}
			} else if (ItemStack.m_150942_(there, rest) && there.m_41613_() < there.m_41741_()) {
				// Worked: a slot holding 60 with a stack limit of 64 and 10 incoming takes 4,
				// leaving 6 to try in later slots.
				int move = Math.min(rest.m_41613_(), there.m_41741_() - there.m_41613_());
				there.m_41769_(move);
				rest.m_41774_(move);
			}
		}
		return rest;
	}
}
