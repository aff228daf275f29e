/*
 * Records seasonal rites in FolcData when a player right-clicks the right block with the right
 * item, and answers whether a position is blessed. onUseBlock picks one of three rites by season,
 * held item and target block. keep prunes expired rites and refuses a duplicate nearby, and
 * blessed is what Folc.onCropGrow asks. Nothing happens without a season, since Folc.season then
 * returns null.
 */
package xyz.fennerix.auren.folc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.AurenConfig;

/**
 * The kept rites: small seasonal acts performed at a spot. A kept rite
 * lasts two seasons, and a second one of the same kind for the same
 * season cannot be kept close by.
 *
 * <ul>
 *   <li><b>Wassail</b> — in winter, at a log with leaves above; kept for spring.</li>
 *   <li><b>The well's dressing</b> — a small flower offered in spring; kept for summer.</li>
 *   <li><b>First fire</b> — at an unlit campfire in the season's first days;
 *       kept for the current season.</li>
 * </ul>
 */
public final class Rites {
	/**
	 * Shared by keep and blessed: it sets both the spacing between matching rites and the reach of
	 * a blessing, strictly under 32 blocks.
	 */
	private static final int RADIUS = 32;

	private Rites() {}

	public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!AurenConfig.folcRites() || event.getHand() != InteractionHand.MAIN_HAND) return;
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
		String season = Folc.season(level);
		if (season == null) return;
		BlockPos pos = event.getPos();
		BlockState state = level.m_8055_(pos);
		ItemStack held = event.getItemStack();

		// Wassail: in winter, at a log with leaves above.
		if (season.equals("WINTER") && held.m_150930_(Items.f_42787_) && state.m_204336_(BlockTags.f_13106_) && leavesAbove(level, pos)) {
			// The event is cancelled only when the rite is kept; a refused rite lets the click
			// proceed normally.
			if (keep(level, pos, "wassail", "SPRING")) {
				if (!player.m_7500_()) {
					player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
				}
				level.m_5594_(null, pos, SoundEvents.f_11970_, SoundSource.PLAYERS, 1f, 0.9f);
				done(event);
			}
		// The well's dressing: a small flower in spring.
		} else if (season.equals("SPRING") && held.m_204117_(ItemTags.f_13145_) && state.m_60713_(Blocks.f_152476_)) {
			if (keep(level, pos, "well", "SUMMER")) {
				if (!player.m_7500_()) held.m_41774_(1);
				level.m_5594_(null, pos, SoundEvents.f_11781_, SoundSource.PLAYERS, 0.5f, 1.4f);
				done(event);
			}
		// First fire: an unlit campfire, early in the season.
		} else if (held.m_150930_(Items.f_42409_) && state.m_60734_() instanceof CampfireBlock
				&& !state.m_61143_(CampfireBlock.f_51227_)
				&& Folc.dayOfSeason(level) >= 0 && Folc.dayOfSeason(level) < AurenConfig.folcRiteDays()) {
			// First fire is kept for the current season and never cancels the event, so the held
			// item's usual use still happens. With folcRiteDays at 3, days 0 to 2 qualify, and an
			// unknown day of -1 never does.
			keep(level, pos, "fire", season);
		}
	}

	private static void done(PlayerInteractEvent.RightClickBlock event) {
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	/** A log with leaves in the column above. */
	private static boolean leavesAbove(ServerLevel level, BlockPos log) {
		// Logs may stand between the base and the leaves, up to eight blocks up, and any other
		// block ends the search. For log, log, leaves, the leaves are found at dy 2.
		for (int dy = 1; dy <= 8; dy++) {
			BlockState s = level.m_8055_(log.m_6630_(dy));
			if (s.m_204336_(BlockTags.f_13035_)) return true;
			if (!s.m_204336_(BlockTags.f_13106_)) return false;
		}
		return false;
	}

	/** Keeps a rite at a spot unless one of the same kind is already kept this close. */
	private static boolean keep(ServerLevel level, BlockPos pos, String kind, String forSeason) {
		FolcData data = FolcData.get(level.m_7654_());
		long now = level.m_46467_();
		// Expired rites are pruned before the duplicate check, so a lapsed rite never blocks a new
		// one.
		data.rites.removeIf(r -> r.until() < now);
		for (FolcData.Rite r : data.rites) {
			// Only the same kind with the same target season conflicts, so a well dressing beside
			// a wassail is allowed.
			if (r.kind().equals(kind) && r.forSeason().equals(forSeason)
					&& r.pos().m_123314_(pos, RADIUS)) return false;
		}
		// Worked: with a 720000-tick season, the rite lasts until now + 1440000.
		data.rites.add(new FolcData.Rite(pos.m_7949_(), kind, forSeason,
				now + Folc.seasonTicks(level) * 2));
		data.m_77762_();
		Folc.puff(level, ParticleTypes.f_123748_, pos, 14);
		return true;
	}

	/** True when an unexpired rite kept for the current season is this close. */
	public static boolean blessed(ServerLevel level, BlockPos pos) {
		FolcData data = FolcData.get(level.m_7654_());
		// The empty check skips the reflective season lookup entirely.
		if (data.rites.isEmpty()) return false;
		String season = Folc.season(level);
		if (season == null) return false;
		long now = level.m_46467_();
		for (FolcData.Rite r : data.rites) {
			// Any kind of rite blesses, but only in its target season: a wassail kept in winter
			// for SPRING blesses crops in spring.
			if (r.until() >= now && r.forSeason().equals(season)
					&& r.pos().m_123314_(pos, RADIUS)) return true;
		}
		return false;
	}
}
