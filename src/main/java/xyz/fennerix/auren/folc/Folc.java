/*
 * Drives the folklore features from one per-tick entry point and answers the questions they share:
 * night, storm stage, season and day of season, and whether the wiht kill list claims a feature.
 * Two optional dependencies are bound by reflection. Each is looked up once into static fields,
 * and any failure becomes an off or unknown answer rather than an exception. MarkerBlock keeps the
 * sprig and barrow sets in FolcData current.
 */
package xyz.fennerix.auren.folc;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.aedre.AedreStorms;

/**
 * Folklore of the world: wisps, the hob, black dogs, the wild hunt and the
 * barrows, each gated by config and, where it has one, by the wiht kill list.
 */
public final class Folc {
	private Folc() {}

	private static Method wihtOn;
	/**
	 * Set before the lookup is tried, so a failed lookup is never repeated.
	 */
	private static boolean lookedForWiht;

	/** Runs every server tick; offset cadences keep the parts from ticking together. */
	public static void tick(MinecraftServer server) {
		// Wisps run every tick, hob and wild hunt once per 20 ticks at offsets 5 and 9, and black
		// dogs and barrows once per 100 at 37 and 61. At now = 137 only the black dogs run.
		int now = server.m_129921_();
		ServerLevel level = server.m_129783_();
		// Barrows alone ignore the wiht list.
		if (AurenConfig.folcWisps() && !wihtHas("wisp")) Wisps.tick(level, now);
		if (AurenConfig.folcHob() && now % 20 == 5 && !wihtHas("hob")) Hob.tick(level);
		if (AurenConfig.folcBlackDog() && now % 100 == 37 && !wihtHas("black_dog")) BlackDogs.tick(level);
		if (AurenConfig.folcWildHunt() && now % 20 == 9 && !wihtHas("wild_hunt")) WildHunt.tick(level);
		if (AurenConfig.folcBarrows() && now % 100 == 61) Barrows.tick(level);
	}

	/** The wiht kill list, read defensively; a missing mod or a failed call reads as off. */
	public static boolean wihtHas(String kind) {
		if (!lookedForWiht) {
			lookedForWiht = true;
			try {
				wihtOn = Class.forName("xyz.fennerix.wiht.WihtConfig").getMethod("on", String.class);
			} catch (ReflectiveOperationException | LinkageError ignored) {}
		}
		try {
			// A null receiver makes this a static call. A thrown exception or a non-boolean result
			// lands in the catch and reads as false.
			return wihtOn != null && (boolean) wihtOn.invoke(null, kind);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return false;
		}
	}

	/** Night by the day clock: ticks 13000 up to 23000. */
	public static boolean isNight(ServerLevel level) {
		// Worked: 85000 % 24000 = 13000, which is night; 23000 itself counts as day.
		long t = level.m_46468_() % 24000L;
		return t >= 13000L && t < 23000L;
	}

	/** Storm stage near a spot; plain rain counts as stage 1. */
	public static int stormAt(ServerLevel level, double x, double z) {
		int stage = AedreStorms.worstStageNear(level, x, z, 300);
		// Rain only lifts a zero to 1, so a real storm stage is never lowered.
		if (stage == 0 && level.m_46470_()) stage = 1;
		return stage;
	}

	/** Near a rite kept for the current season, a fifth of growth checks are forced through. */
	public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
		// A DENY already set is left alone, and only server levels take part.
		if (event.getResult() == Event.Result.DENY || !(event.getLevel() instanceof ServerLevel level)) return;
		if (!AurenConfig.folcRites() || !Rites.blessed(level, event.getPos())) return;
		// Otherwise the result is left as it was, so the usual growth roll still applies.
		if (level.f_46441_.m_188500_() < 0.2) event.setResult(Event.Result.ALLOW);
	}

	/** A small breath of particles at a spot. */
	static void puff(ServerLevel level, ParticleOptions particle, BlockPos pos, int count) {
		// The puff sits half a block in on x and z and 0.8 up, spread 0.3 per axis at speed 0.01.
		level.m_8767_(particle, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5,
				count, 0.3, 0.3, 0.3, 0.01);
	}

	// ------------------------------------------------------------------
	//  Seasons — bound softly. No hard dependency: the methods are
	//  resolved by name the first time they are asked, and if Serene
	//  Seasons is absent every answer degrades to a default and the rites
	//  simply never fire.
	// ------------------------------------------------------------------

	private static Method getSeasonState;
	/**
	 * All of these are filled by seasonState, and callers invoke them only after getting a
	 * non-null state.
	 */
	private static Method getSeason;
	private static Method getDay;
	private static Method getSeasonDuration;
	private static Method getDayDuration;
	private static boolean lookedForSeasons;

	/** SPRING/SUMMER/AUTUMN/WINTER, or null when no season mod is present. */
	@Nullable
	public static String season(Level level) {
		Object state = seasonState(level);
		try {
			// String.valueOf gives the text that Rites compares with WINTER and SPRING and that
			// seasonAfter switches on.
			return state == null ? null : String.valueOf(getSeason.invoke(state));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** Which day of the current season it is (0-based), or -1 when unknown. */
	public static int dayOfSeason(Level level) {
		Object state = seasonState(level);
		try {
			if (state == null) return -1;
			// Days per season is season length over day length, each clamped to at least 1. With
			// 720000 and 24000 that is 30, so a getDay of 45 gives 15.
			int perSeason = Math.max(1, (int) getSeasonDuration.invoke(state)
					/ Math.max(1, (int) getDayDuration.invoke(state)));
			return (int) getDay.invoke(state) % perSeason;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return -1;
		}
	}

	/** Ticks per season; a kept rite lasts two of them. */
	public static long seasonTicks(Level level) {
		Object state = seasonState(level);
		try {
			// 720000 is the fallback both for a missing state and for a failed call.
			return state == null ? 720000L : (int) getSeasonDuration.invoke(state);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return 720000L;
		}
	}

	/** The season that follows, by name. */
	public static String seasonAfter(String season) {
		// WINTER and any unrecognised name both map to SPRING.
		return switch (season) {
			case "SPRING" -> "SUMMER";
			case "SUMMER" -> "AUTUMN";
			case "AUTUMN" -> "WINTER";
			default -> "SPRING";
		};
	}

	@Nullable
	private static Object seasonState(Level level) {
		// Lookups happen once, and only when ModList reports sereneseasons loaded.
		if (!lookedForSeasons) {
			lookedForSeasons = true;
			if (ModList.get().isLoaded("sereneseasons")) {
				try {
					getSeasonState = Class.forName("sereneseasons.api.season.SeasonHelper")
							.getMethod("getSeasonState", Level.class);
					Class<?> state = Class.forName("sereneseasons.api.season.ISeasonState");
					getSeason = state.getMethod("getSeason");
					getDay = state.getMethod("getDay");
					getSeasonDuration = state.getMethod("getSeasonDuration");
					getDayDuration = state.getMethod("getDayDuration");
				} catch (ReflectiveOperationException e) {
					// Nulling this one field disables the whole binding, even if some per-state
					// methods were already found.
					getSeasonState = null;
				}
			}
		}
		if (getSeasonState == null) return null;
		try {
			return getSeasonState.invoke(null, level);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** Barrow/sprig marker block; keeps its overworld position registered in FolcData. */
	public static final class MarkerBlock extends Block {
		/**
		 * Picks both the FolcData set the marker belongs to and whether m_5939_ keeps the
		 * inherited shape.
		 */
		private final boolean barrow;

		public MarkerBlock(BlockBehaviour.Properties p, boolean barrow) {
			super(p);
			this.barrow = barrow;
		}

		private Set<BlockPos> set(FolcData data) {
			return barrow ? data.barrows : data.sprigs;
		}

		@Override
		public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
			super.m_6807_(state, level, pos, oldState, movedByPiston);
			// Only overworld placements register, and a state change within the same block is
			// skipped.
			if (level instanceof ServerLevel sl && sl.m_46472_() == Level.f_46428_
					&& !state.m_60713_(oldState.m_60734_())) {
				// Registered on placement rather than waiting for a random tick.
				FolcData data = FolcData.get(sl.m_7654_());
				// Marked dirty only when add reports that the position was new.
				if (set(data).add(pos.m_7949_())) data.m_77762_();
			}
		}

		@Override
		public boolean m_6724_(BlockState state) {
			return true; // random ticks re-register markers already in the world
		}

		@Override
		public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
			if (level.m_46472_() != Level.f_46428_) return;
			FolcData data = FolcData.get(level.m_7654_());
			if (set(data).add(pos.m_7949_())) data.m_77762_();
		}

		@Override
		public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
			// Runs in the overworld only, before super; a state change that keeps the same block
			// leaves the entry in place.
			if (level instanceof ServerLevel sl && sl.m_46472_() == Level.f_46428_
					&& !state.m_60713_(newState.m_60734_())) {
				FolcData data = FolcData.get(sl.m_7654_());
				if (set(data).remove(pos)) data.m_77762_();
			}
			super.m_6810_(state, level, pos, newState, movedByPiston);
		}

		@Override
		public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			// Sprigs return Shapes.m_83040_() here; barrows keep the inherited shape.
			return barrow ? super.m_5939_(state, level, pos, ctx) : Shapes.m_83040_();
		}
	}
}
