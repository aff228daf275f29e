/*
 * Clears snow and ice from chunks around players and from chunks that load during set sub-seasons,
 * and lays or lifts single snow layers during sub-season 8. tick chooses a mode and a column share
 * from the configs and Calendar.sub, then spends a per-tick chunk budget walking players' chunk
 * squares through one shared cursor. Each chunk goes through pass, which uses under, melt and put
 * to change blocks. Load events feed a concurrent queue that tick drains into a bounded,
 * duplicate-free FIFO. The static counters and the doing text are read back by describe.
 */
package xyz.fennerix.storms.weder;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Clears snow and ice from the chunks around players and from newly loaded
 * chunks as the seasons turn, and lays and lifts the first frost.
 */
public final class Thaw {
    private Thaw() {}

    // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE
    private static final int FLAGS = 2 | 16;

    /**
     * Mode codes for pass; modeNamed maps any unknown name to NONE.
     */
    private static final int NONE = 0, CLEAR = 1, RIME = 2, UNRIME = 3;

    /** Chunks remembered from load events, waiting for the catch-up pass. */
    private static final Queue<Long> arrived = new ConcurrentLinkedQueue<>();
    /**
     * FIFO of chunk keys waiting for catch-up; oldest first, and evicted first when full.
     */
    private static final LongArrayFIFOQueue waiting = new LongArrayFIFOQueue();
    /**
     * Holds exactly the keys now in waiting, so a chunk that loads twice is queued once; every
     * enqueue, dequeue and clear keeps the two in step.
     */
    private static final LongOpenHashSet queued = new LongOpenHashSet();

    /** Walks through the players and the chunk square around each, across ticks. */
    private static long cursor = 0L;

    /** Counters for /weder. */
    private static long snowGone = 0, iceGone = 0, rimed = 0, unrimed = 0, caughtUp = 0;

    /** What the last tick was doing, for /weder. */
    private static String doing = "nothing";

    /** Remembers overworld chunks as they load, for the catch-up pass. */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!SeasonsConfig.CATCH_UP.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        // The cap bounds memory between ticks; loads beyond it are dropped, not queued.
        if (arrived.size() < SeasonsConfig.CATCH_UP_QUEUE.get()) {
            arrived.add(event.getChunk().m_7697_().m_45588_());
        }
    }

    /** Runs one round of catch-up and the work the current season asks for. */
    static void tick(ServerLevel level) {
        // The config is read once so every branch of this tick sees the same values.
        boolean thawOn = SeasonsConfig.THAW.get();
        boolean catchUpOn = SeasonsConfig.CATCH_UP.get();
        boolean summerOn = SeasonsConfig.SUMMER.get();
        boolean frostOn = SeasonsConfig.FIRST_FROST.get();
        if (!thawOn && !catchUpOn && !summerOn && !frostOn) {
            // With every feature off, pending chunks are dropped and not kept for later.
            if (!arrived.isEmpty() || !waiting.isEmpty()) forget();
            doing = "nothing";
            return;
        }
        int sub = Calendar.sub(level);

        // Move newly loaded chunks into the bounded queue, then work off a few.
        if (catchUpOn && sub >= 2 && sub <= 6) {
            long start = Budget.start();
            Long ch;
            while ((ch = arrived.poll()) != null) {
                // When full, the oldest waiting chunk is evicted to make room for the newer one.
                if (queued.size() >= SeasonsConfig.CATCH_UP_QUEUE.get()) {
                    queued.remove(waiting.dequeueLong());
                }
                // A key already in queued is not enqueued a second time.
                if (queued.add(ch)) waiting.enqueue(ch);
            }
            // At most CATCH_UP_CHUNKS chunks are worked per tick, each over all of its columns.
            for (int i = SeasonsConfig.CATCH_UP_CHUNKS.get(); i > 0 && !waiting.isEmpty(); i--) {
                long c = waiting.dequeueLong();
                queued.remove(c);
                LevelChunk chunk = level.m_7726_().m_7131_(
                        ChunkPos.m_45592_(c), ChunkPos.m_45602_(c));
                if (chunk == null) continue; // unloaded since it arrived
                pass(level, chunk, CLEAR, 1.0);
                caughtUp++;
            }
            Budget.stop("catchUp", start);
        } else if (!arrived.isEmpty() || !waiting.isEmpty()) {
            forget();
        }

        int mode = NONE;
        int budget = 0;
        double share = 1.0;
        // During sub-season 0 the share of columns grows with the days into it. With THAW_OVER 10
        // and 3 days in, share is 0.3; from day 10 on it stays 1.0. Because due is a fixed hash,
        // the columns cleared at 0.3 are also among those cleared at any larger share.
        if (thawOn && sub == 0) {
            mode = CLEAR;
            share = Math.min(1.0, Calendar.daysInto(level)
                    / SeasonsConfig.THAW_OVER.get().doubleValue());
            budget = SeasonsConfig.THAW_CHUNKS.get();
            doing = String.format("the thaw, %.0f%% of columns", share * 100);
        } else if (thawOn && sub == 1) {
            mode = CLEAR;
            budget = SeasonsConfig.THAW_CHUNKS.get();
            doing = "the thaw, complete";
        } else if (summerOn && sub >= 3 && sub <= 5) {
            mode = CLEAR;
            budget = SeasonsConfig.SUMMER_CHUNKS.get();
            doing = "the summer rule";
        } else if (catchUpOn && (sub == 2 || sub == 6)) {
            mode = CLEAR;
            budget = 1;
            doing = "catch-up";
        } else if (frostOn && sub == 8) {
            long now = level.m_46468_() % 24000;
            int from = SeasonsConfig.FROST_FROM.get(), until = SeasonsConfig.FROST_UNTIL.get();
            // The window may wrap past the end of the day. from 22000 and until 2000 count 23000
            // and 1000 as in and 12000 as out. When from equals until, no time is ever in.
            boolean in = from <= until ? now >= from && now < until : now >= from || now < until;
            // Outside the window the frost goes again: UNRIME lifts single layers from the same
            // hash-picked columns.
            mode = in ? RIME : UNRIME;
            // While forming, the share grows with the sub-season's progress,
            // starting from 30% of FROST_SHARE.
            share = SeasonsConfig.FROST_SHARE.get()
                    * (in ? 0.3 + 0.7 * Calendar.progress(level) : 1.0);
            budget = SeasonsConfig.FROST_CHUNKS.get();
            doing = in ? String.format("first frost forming on %.0f%% of open ground", share * 100)
                       : "first frost going";
        } else {
            // Returns before any chunk work, leaving the sub-season's name in doing.
            doing = "nothing (" + Calendar.name(sub) + ")";
            return;
        }
        if (mode == NONE || level.m_6907_().isEmpty()) {
            return;
        }

        long start = Budget.start();
        int n = level.m_6907_().size();
        int radius = SeasonsConfig.THAW_RADIUS.get();
        int side = 2 * radius + 1;
        for (int i = 0; i < budget; i++) {
            // n is read each tick, so a change in player count shifts which player and cell the
            // cursor points at.
            ServerPlayer player = level.m_6907_().get((int) (cursor % n));
            // Players for whom m_5833_() is true are skipped, but the cursor still advances and
            // the step still uses budget.
            if (!player.m_5833_()) {
                // The cell index runs 0 to side*side-1; index % side gives the x offset and index
                // / side the z offset. With radius 1, index 0 is (-1,-1), 4 is the player's own
                // chunk and 8 is (1,1).
                int index = (int) ((cursor / n) % ((long) side * side));
                // Shifting block coordinates right by 4 gives the chunk coordinate, since chunks
                // are 16 blocks wide.
                int cx = (player.m_146903_() >> 4) + (index % side) - radius;
                int cz = (player.m_146907_() >> 4) + (index / side) - radius;
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk != null) {
                    pass(level, chunk, mode, share);
                }
            }
            cursor++;
        }
        Budget.stop(mode == CLEAR ? "thaw" : "firstFrost", start);
    }

    /**
     * All three are cleared together, which keeps queued matching waiting.
     */
    private static void forget() {
        arrived.clear();
        waiting.clear();
        queued.clear();
    }

    /** Runs one pass over every loaded chunk within THAW_RADIUS of the player. */
    static int sweep(ServerPlayer player, int mode, double share) {
        ServerLevel level = player.m_284548_();
        int radius = SeasonsConfig.THAW_RADIUS.get();
        int changed = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        (player.m_146903_() >> 4) + dx, (player.m_146907_() >> 4) + dz);
                if (chunk != null) {
                    changed += pass(level, chunk, mode, share);
                }
            }
        }
        return changed;
    }

    static int modeNamed(String name) {
        return switch (name) {
            case "clear" -> CLEAR;
            case "rime" -> RIME;
            case "unrime" -> UNRIME;
            default -> NONE;
        };
    }

    /**
     * Whether a column falls within the share. The gate is a hash of the
     * column rather than a random draw, so the same columns are picked on
     * every pass.
     */
    static boolean due(int x, int z, double share) {
        if (share >= 1.0) return true;
        // Mixes both coordinates into one 64-bit value. The same (x, z) always gives the same
        // result, whatever the pass.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top 53 bits are scaled into [0, 1). With share 0.25 about a quarter of columns pass,
        // and any column that passes at 0.25 also passes at every larger share.
        return (h >>> 11) / 9007199254740992.0 < share;
    }

    /**
     * One pass over a chunk's columns. Returns how many blocks changed.
     *
     * CLEAR removes snow and melts ice; in sub-seasons 3 to 5 it also clears
     * buried snow when the summer melt is enabled. RIME lays a snow layer on
     * open ground, UNRIME takes single layers off it again.
     */
    private static int pass(ServerLevel level, LevelChunk chunk, int mode, double share) {
        ChunkPos cp = chunk.m_7697_();
        // While Snowfall.lies reports true for this chunk, CLEAR changes nothing. RIME and UNRIME
        // skip this check.
        if (mode == CLEAR && Snowfall.lies(level, cp)) {
            return 0;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Cold-or-not per 4x4 cell of the chunk, for this pass only.
        byte[] cold = new byte[16];
        int changed = 0;
        int sub = Calendar.sub(level);
        // Digging for buried snow happens only for CLEAR in sub-seasons 3 to 5, and only while the
        // summer melt is enabled.
        boolean under = mode == CLEAR && (sub >= 3 && sub <= 5)
                && SummerMeltConfig.ENABLED.get();
        int depth = under ? SummerMeltConfig.DEPTH.get() : 0;

        for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++) {
            int wx = cp.m_45604_() + x;
            int wz = cp.m_45605_() + z;
            int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
            // The block at the heightmap's value is treated as the column's ground.
            BlockState top = chunk.m_8055_(p.m_122178_(wx, surface, wz));

            if (mode == RIME) {
                // A snow layer goes on the block above the ground.
                if (!top.m_204336_(BlockTags.f_144274_) || !due(wx, wz, share)
                        || frozen(level, p, cold, x, z)) continue;
                // The layer is placed one block up, only below level.m_151558_() and where the
                // layer's m_60710_ test passes; p has been moved up onto that block.
                if (surface + 1 < level.m_151558_()
                        && Blocks.f_50125_.m_49966_().m_60710_(level, p.m_122173_(Direction.UP))) {
                    put(level, p, Blocks.f_50125_.m_49966_());
                    rimed++;
                    changed++;
                }
                continue;
            }

            if (mode == UNRIME) {
                // Only single layers lying on the same ground the rime uses.
                if (!top.m_60713_(Blocks.f_50125_) || top.m_61143_(SnowLayerBlock.f_56581_) != 1
                        || !due(wx, wz, share)
                        || !chunk.m_8055_(p.m_122173_(Direction.DOWN)).m_204336_(BlockTags.f_144274_)
                        || frozen(level, p, cold, x, z)) continue;
                put(level, p.m_122173_(Direction.UP), Blocks.f_50016_.m_49966_());
                unrimed++;
                changed++;
                continue;
            }

            // Columns capped by anything outside openGround are dug for buried snow first; the
            // surface checks below still run on them afterwards.
            if (under && !openGround(top)) {
                changed += under(level, chunk, p, wx, wz, surface, depth, cold, x, z);
            }

            // Look through plants down to what they stand on, or a snow layer
            // just above it.
            if (top.m_204336_(BlockTags.f_13035_)) {
                int floor = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // When the two heightmaps agree, the original surface and top are kept.
                if (floor < surface) {
                    BlockState above = chunk.m_8055_(p.m_122178_(wx, floor + 1, wz));
                    surface = above.m_60713_(Blocks.f_50125_) ? floor + 1 : floor;
                    top = above.m_60713_(Blocks.f_50125_) ? above : chunk.m_8055_(p.m_122178_(wx, floor, wz));
                }
            }

            if (top.m_60713_(Blocks.f_50127_)) {
                // Only snow blocks lying on natural ground, unless the summer
                // melt is on.
                BlockState ground = chunk.m_8055_(p.m_122178_(wx, surface - 1, wz));
                boolean natural = ground.m_204336_(BlockTags.f_144274_)
                        || ground.m_204336_(BlockTags.f_13061_)
                        || ground.m_204336_(BlockTags.f_13029_)
                        || ground.m_60713_(Blocks.f_50127_)
                        || ground.m_60713_(Blocks.f_49994_)
                        || ground.m_60713_(Blocks.f_50126_)
                        || ground.m_204336_(BlockTags.f_13035_);
                // p was moved onto the ground block below, so it is set back to the snow before
                // the frozen check and the removal.
                p.m_122178_(wx, surface, wz);
                // With the summer melt digging, snow blocks go whatever they lie on.
                if ((natural || under) && due(wx, wz, share) && !frozen(level, p, cold, x, z)) {
                    put(level, p, Blocks.f_50016_.m_49966_());
                    snowGone++;
                    changed++;
                }
            } else {
                boolean snow = top.m_60713_(Blocks.f_50125_);
                if (snow || top.m_60713_(Blocks.f_50126_)) {
                    // p may still point at the floor from the plant lookup, so it is reset to this
                    // column's top.
                    p.m_122178_(wx, surface, wz);
                    if (due(wx, wz, share) && !frozen(level, p, cold, x, z)) {
                        if (snow) {
                            put(level, p, Blocks.f_50016_.m_49966_());
                            snowGone++;
                            changed++;
                            // Go on to melt the ice under the layer, if there is any.
                            if (!chunk.m_8055_(p.m_122173_(Direction.DOWN)).m_60713_(Blocks.f_50126_)) continue;
                        }
                        // melt reports false when a neighbouring chunk isn't loaded; the ice then
                        // stays and isn't counted.
                        if (melt(level, chunk, p)) {
                            iceGone++;
                            changed++;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Tops that count as open ground; only columns whose top is something else get the buried-snow
     * dig.
     */
    private static boolean openGround(BlockState top) {
        return top.m_204336_(BlockTags.f_144274_)
                || top.m_204336_(BlockTags.f_13061_)
                || top.m_204336_(BlockTags.f_13029_)
                || top.m_60713_(Blocks.f_49994_)
                || top.m_60713_(Blocks.f_49990_)
                || top.m_60713_(Blocks.f_50125_)
                || top.m_60713_(Blocks.f_50127_)
                || top.m_60713_(Blocks.f_50126_);
    }

    /**
     * Clears buried snow in one column, up to depth blocks below the top:
     * snow layers always, a snow block only if the block above it fails the
     * full-block test. Stops after the first snow block it clears.
     */
    private static int under(ServerLevel level, LevelChunk chunk,
                             BlockPos.MutableBlockPos p, int wx, int wz,
                             int surface, int depth, byte[] cold, int x, int z) {
        int done = 0;
        // Scans from one below the top down depth blocks, but never lower than one above
        // level.m_141937_(). With surface 70 and depth 3 it visits 69, 68 and 67.
        int stop = Math.max(level.m_141937_() + 1, surface - depth);
        BlockState ceiling = chunk.m_8055_(p.m_122178_(wx, surface, wz));
        for (int y = surface - 1; y >= stop; y--) {
            BlockState cell = chunk.m_8055_(p.m_122178_(wx, y, wz));
            boolean snow = cell.m_60713_(Blocks.f_50125_);
            // ceiling holds the state one block above y as the scan left it, so a block cleared
            // just above counts as air for the full-block test here.
            boolean seed = cell.m_60713_(Blocks.f_50127_)
                    && !ceiling.m_60838_(level, p.m_122178_(wx, y + 1, wz));
            if (snow || seed) {
                if (!frozen(level, p.m_122178_(wx, y, wz), cold, x, z)) {
                    put(level, p.m_122178_(wx, y, wz), Blocks.f_50016_.m_49966_());
                    snowGone++;
                    done++;
                    cell = Blocks.f_50016_.m_49966_();
                    // Layers can be cleared at several depths in one column, but the first snow
                    // block cleared ends the scan.
                    if (seed) return done;
                }
            }
            ceiling = cell;
        }
        return done;
    }

    /**
     * Sets the block and keeps the SNOWY flag of the block beneath in step
     * with whether a snow layer now lies on it.
     */
    private static void put(ServerLevel level, BlockPos pos, BlockState greencap) {
        level.m_7731_(pos, greencap, FLAGS);
        BlockPos below = pos.m_7495_();
        BlockState ground = level.m_8055_(below);
        // The block below is rewritten only when it has the property and its value differs. Air
        // over snowy ground turns the flag off, and a new layer turns it on.
        if (ground.m_61138_(BlockStateProperties.f_61451_)
                && ground.m_61143_(BlockStateProperties.f_61451_) != greencap.m_60713_(Blocks.f_50125_)) {
            level.m_7731_(below, ground.m_61124_(BlockStateProperties.f_61451_, greencap.m_60713_(Blocks.f_50125_)), FLAGS);
        }
    }

    /**
     * Replaces the ice at p with water if water or ice lies below or beside
     * it, otherwise with air. Gives up if a neighbouring chunk is not loaded.
     */
    private static boolean melt(ServerLevel level, LevelChunk chunk, BlockPos.MutableBlockPos p) {
        BlockPos boundary = p.m_7949_();
        BlockState beneath = chunk.m_8055_(boundary.m_7495_());
        // Water or ice straight below lets the ice melt to water without checking the sides.
        boolean lakeSkin = beneath.m_60819_().m_192917_(Fluids.f_76193_) || beneath.m_60713_(Blocks.f_50126_);
        // Neighbours across the chunk border are read from their own chunk.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (lakeSkin) break;
            BlockPos edge = boundary.m_121945_(d);
            // A neighbour in this chunk is read from it directly; any other is looked up by its
            // chunk coordinates.
            LevelChunk there = edge.m_123341_() >> 4 == chunk.m_7697_().f_45578_
                    && edge.m_123343_() >> 4 == chunk.m_7697_().f_45579_
                    ? chunk : level.m_7726_().m_7131_(edge.m_123341_() >> 4, edge.m_123343_() >> 4);
            if (there == null) {
                return false;
            }
            BlockState cell = there.m_8055_(edge);
            lakeSkin = cell.m_60819_().m_192917_(Fluids.f_76193_) || cell.m_60713_(Blocks.f_50126_);
        }
        // Without water or ice next to it, the ice becomes air and leaves no water behind.
        level.m_7731_(boundary, lakeSkin ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), FLAGS);
        return true;
    }

    /**
     * Whether snow here is kept whatever the season: at or above the
     * snowline, or in a biome colder than FROZEN_BELOW or listed in
     * FROZEN_BIOMES. The biome answer is remembered per 4x4 cell.
     */
    private static boolean frozen(ServerLevel level, BlockPos pos, byte[] memo, int x, int z) {
        // The snowline test depends on height, so it runs every time and is never kept in the
        // memo.
        if (pos.m_123342_() >= SeasonsConfig.SNOWLINE.get()) return true;
        // Each 4x4 block of columns shares one entry. Column x=5, z=9 maps to (9>>2)*4 + (5>>2) =
        // 9.
        int band = (z >> 2) * 4 + (x >> 2);
        if (memo[band] != 0) {
            return memo[band] == 1;
        }
        // The biome is sampled at the first position asked for in a cell. Later columns and
        // heights in that cell reuse the answer for the rest of this pass.
        Holder<Biome> biome = level.m_204166_(pos);
        boolean is = biome.m_203334_().m_47554_()
                < SeasonsConfig.FROZEN_BELOW.get()
                || biome.m_203543_()
                        .map(key -> SeasonsConfig.FROZEN_BIOMES.get()
                        .contains(key.m_135782_().toString()))
                        .orElse(false);
        memo[band] = (byte) (is ? 1 : 2);
        return is;
    }

    /** What it is doing and the counts so far, for /weder. */
    static String describe() {
        return String.format(
                "Doing: %s. Since start: %d snow column(s) and %d ice column(s) thawed, %d chunk(s) caught up (%d waiting), %d rimed, %d unrimed.",
                doing, snowGone, iceGone, caughtUp, waiting.size() + arrived.size(), rimed, unrimed);
    }
}
