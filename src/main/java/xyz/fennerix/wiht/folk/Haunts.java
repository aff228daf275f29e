/*
 * Rolls, once per round for each player, which bestiary creatures appear nearby, and picks a
 * creature to answer a Something Else call. round passes every loaded spec through config
 * switches, entity type, time of day, ward and place checks. It then scales the odds by the
 * leyline tide before calling spawn, which enforces the per-type cap and picks a ring position for
 * put. answer builds a weighted pool from hostile specs and hands the chosen one to put as well.
 * timeFits and placeFits read the words stored in each Lore.Spec, so they share its vocabulary.
 */
package xyz.fennerix.wiht.folk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.auren.otherworld.OtherworldConfig;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.otherworld.Wyrd;
import xyz.fennerix.wiht.Roads;
import xyz.fennerix.wiht.WihtConfig;
import xyz.fennerix.wiht.folk.gen.Creatures;

/**
 * Spawning of bestiary creatures around players, checked against time of day, place and
 * per-creature caps. Warded places only admit the creatures that come to houses.
 */
public final class Haunts {
	/** Creatures that still come where a place is warded. */
	static final Set<String> COME_TO_HOUSES = Set.of("house_kobold", "mare", "banshee",
			"brownie", "krampus", "perchta", "lemures", "strix", "cat_sith");

	private Haunts() {
	}

	/** One spawn round for a player. */
	public static void round(ServerLevel level, ServerPlayer player, int baseDenom) {
		if (!WihtConfig.on("bestiary")) {
			return;
		}
		// Taking the level time modulo 24000 gives the tick within the current day, the scale
		// timeFits compares against.
		long time = level.m_46468_() % 24000L;
		for (Lore.Spec spec : Lore.all().values()) {
			// Parsed as boss || (mini && rule is beheading), so bosses never come this way and
			// mini creatures are skipped only when their rule is beheading.
			if (spec.boss() || spec.mini() && spec.rule().equals("beheading")) {
				continue;
			}
			if (!WihtConfig.on(spec.id())) {
				continue;
			}
			if (Creatures.type(spec.id()) == null) {
				continue;
			}
			if (!timeFits(time, spec.time())) {
				continue;
			}
			boolean warded = Wards.warded(level, player.m_20183_());
			if (warded && !COME_TO_HOUSES.contains(spec.id())) {
				continue;
			}
			if (!placeFits(level, player.m_20183_(), spec.place())) {
				continue;
			}
			// a high tide raises the odds by the creature's bonus and the configured bonus
			double tide = tideAt(level, player);
			// With the configured bonus at 50, tideMult is 1.5; below a tide of 0.66 it is not
			// used.
			double tideMult = tide >= 0.66 ? 1.0
					+ OtherworldConfig.HIGH_TIDE_CREATURE_BONUS.get() / 100.0 : 1.0;
			// eff works as a percent chance: baseDenom 20, weight 10 and no high tide give
			// round(20*10/10.0) = 20, while high tide with tideBonus 1.5 and tideMult 1.5 gives
			// round(20*2.25) = 45.
			int eff = (int) Math.round(baseDenom * spec.weight() / 10.0
					* (tide >= 0.66 ? spec.tideBonus() * tideMult : 1.0));
			// The roll of 0 to 999 is compared with eff*10, so eff 20 spawns one time in five and
			// eff 100 or more always spawns; every passing spec rolls separately, so one round can
			// bring several creatures.
			if (level.f_46441_.m_188503_(1000) < eff * 10) {
				spawn(level, spec, player, 20);
			}
		}
	}

	/** The tide at the nearest leyline, or neutral far from all lines. */
	static double tideAt(ServerLevel level, ServerPlayer player) {
		Lines.Near near = Lines.felt(player.m_20185_(), player.m_20189_());
		// 0.5 is the neutral tide used when no line is felt, below the 0.66 high-tide threshold
		// checked by round and answer.
		return near == null ? 0.5 : Wyrd.tide(level.m_7654_(), near.line()).level();
	}

	/**
	 * The ranges overlap: tick 13500 fits both dusk and night, and 23000 fits night and dawn; any
	 * other word, including any, always fits.
	 */
	public static boolean timeFits(long time, String spec) {
		return switch (spec) {
			case "night" -> time >= 13000 && time <= 23000;
			case "day" -> time > 1000 && time < 11500;
			case "dusk" -> time >= 11500 && time <= 13800;
			case "dawn" -> time >= 22500 || time <= 1000;
			default -> true;
		};
	}

	public static boolean placeFits(ServerLevel level, BlockPos at, String place) {
		return switch (place) {
			case "any" -> true;
			// water needs a water fluid within 12 blocks sideways and 3 up or down; pond needs
			// that plus one of two specific biomes at the position itself.
			case "water", "pond" -> any(level, at, 12,
					b -> level.m_6425_(b).m_192917_(Fluids.f_76193_))
					&& (place.equals("water") || level.m_204166_(at).m_203565_(Biomes.f_48207_)
					|| level.m_204166_(at).m_203565_(Biomes.f_220595_));
			case "river", "ford" -> level.m_204166_(at).m_203656_(BiomeTags.f_207605_);
			case "sea" -> level.m_204166_(at).m_203656_(BiomeTags.f_207603_)
					|| level.m_204166_(at).m_203656_(BiomeTags.f_207604_);
			case "waterfall" -> any(level, at, 10, b -> level.m_6425_(b).m_192917_(Fluids.f_76192_)
					&& level.m_6425_(b.m_7495_()).m_76178_());
			case "road" -> Roads.onRoad(level, at);
			case "old_road" -> Roads.onOldRoad(level, at, 2);
			case "ruin" -> any(level, at, 8,
					b -> level.m_8055_(b).m_60713_(Blocks.f_50079_)
					|| level.m_8055_(b).m_60713_(Blocks.f_50224_));
			// mine and barrow both need the sky hidden and split on height: below 40 is a mine,
			// above 40 a barrow, and exactly 40 is neither.
			case "mine" -> at.m_123342_() < 40 && !level.m_45527_(at);
			case "forest" -> level.m_204166_(at).m_203656_(BiomeTags.f_207611_)
					|| level.m_204166_(at).m_203656_(BiomeTags.f_207609_);
			case "fells", "mountain" -> at.m_123342_() > 110 || level.m_204166_(at).m_203656_(BiomeTags.f_207606_)
					|| level.m_204166_(at).m_203656_(BiomeTags.f_207608_);
			// Blocks are matched by their registry key text; a block with no key becomes the text
			// null and never matches.
			case "stones" -> any(level, at, 12, b -> "auren:standing_stone".equals(String.valueOf(ForgeRegistries.BLOCKS
					.getKey(level.m_8055_(b).m_60734_()))));
			case "house" -> any(level, at, 10, b -> level.m_8055_(b).m_60734_() instanceof BedBlock
					|| level.m_8055_(b).m_60734_() instanceof CampfireBlock);
			case "barrow" -> !level.m_45527_(at) && at.m_123342_() > 40;
			case "crossroads", "field" -> level.m_45527_(at) && level.m_204166_(at).m_203656_(BiomeTags.f_215817_);
			case "grave" -> any(level, at, 10, b -> "auren:grave_marker".equals(String.valueOf(ForgeRegistries.BLOCKS
					.getKey(level.m_8055_(b).m_60734_()))));
			default -> false;
		};
	}

	/**
	 * Scans a box r blocks out on both horizontal axes and 3 up and down, stopping at the first
	 * match; r 12 checks up to 25*25*7 = 4375 positions.
	 */
	static boolean any(ServerLevel level, BlockPos at, int r, Predicate<BlockPos> test) {
		for (BlockPos b : BlockPos.m_121940_(at.m_7918_(-r, -3, -r), at.m_7918_(r, 3, r))) {
			if (test.test(b)) {
				return true;
			}
		}
		return false;
	}

	/** Spawn a creature a few blocks from the player; null when its cap is reached. */
	public static Beast spawn(ServerLevel level, Lore.Spec spec, ServerPlayer player, int dist) {
		EntityType<? extends Beast> type = Creatures.type(spec.id());
		if (type == null) {
			return null;
		}
		// The cap counts every entity of this type in the player's block box grown by 64 on each
		// side, not only ones spawned here, so cap 1 stops a second within that reach.
		if (level.m_142425_(type, new AABB(player.m_20183_()).m_82400_(64.0),
				b -> true).size() >= spec.cap()) {
			return null;
		}
		// The truncated cosine and sine of a random angle put the point about dist blocks away;
		// dist 20 at angle 0 gives x 20, z 0.
		double ang = level.f_46441_.m_188500_() * Math.PI * 2;
		int x = (int) (Math.cos(ang) * dist);
		int z = (int) (Math.sin(ang) * dist);
		// The heightmap sets the column's top surface as the height, so the creature stands on the
		// ground rather than at the player's height.
		BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				player.m_20183_().m_7918_(x, 0, z));
		return put(level, type, at);
	}

	/** Build and add one beast. */
	public static Beast put(ServerLevel level, EntityType<? extends Beast> type, BlockPos at) {
		Beast beast = type.m_20615_(level);
		if (beast == null) {
			return null;
		}
		// Adding 0.5 to x and z centres the beast on the block, and it faces a random direction
		// between 0 and 360 degrees.
		beast.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0);
		beast.fromSpec();
		level.m_7967_(beast);
		return beast;
	}

	/** Answers a Something Else call: a hostile creature fitting the place appears and targets the caller. */
	public static boolean answer(ServerLevel level, BlockPos at, ServerPlayer caller,
			String note, double tide) {
		if (!WihtConfig.on("bestiary")) {
			return false;
		}
		List<Lore.Spec> pool = new ArrayList<>();
		for (Lore.Spec spec : Lore.all().values()) {
			if (spec.boss() || !spec.hostile()) {
				continue;
			}
			if (!WihtConfig.on(spec.id())) {
				continue;
			}
			if (Creatures.type(spec.id()) == null) {
				continue;
			}
			// A spec joins the pool if its place equals the call's note, is any, or fits the call
			// position.
			if (spec.place().equals(note) || spec.place().equals("any") || placeFits(level, at, spec.place())) {
				pool.add(spec);
			}
		}
		if (pool.isEmpty()) {
			return false;
		}
		var engine = level.m_7654_();
		// Weights double at a tide of 0.66 or more and never fall below 1, so at high tide weights
		// 10 and 0 become 20 and 1.
		int[] w = pool.stream().mapToInt(s -> Math.max(1, s.weight() * (tide >= 0.66 ? 2 : 1))).toArray();
		// The roll is keyed on something_else and the caller's character id, and its result
		// indexes pool according to w.
		Lore.Spec spec = pool.get(Rolls.weighted(engine, "something_else",
				String.valueOf(AurenApi.characterId(caller)), w));
		Beast creature = put(level, Creatures.type(spec.id()), at);
		if (creature != null) {
			// The new creature targets the caller; the method reports true only when put produced
			// one.
			creature.m_6710_(caller);
		}
		return creature != null;
	}
}
