/*
 * Keeps a saved snow depth for each 256-block square and makes the top blocks of loaded chunks
 * match it. Every 600 ticks feed lists the squares under storms or already holding snow. On each
 * tick, work then takes a batch from that list, adding depth where the air is cold under storms
 * and removing it where it is warm or the melting calendar applies. On the same tick, chunk loads
 * are moved from a concurrent arrival queue into a bounded queue without duplicates. The per-tick
 * chunk budget is spent on those chunks first, then on a cursor that cycles through every player's
 * surrounding chunks, each chunk going through pass. All of this state lives in static fields
 * shared by every caller.
 */
package xyz.fennerix.storms.weder;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkEvent;

import xyz.fennerix.storms.Sky;

/**
 * Where the weather has been snowing, there is snow.
 *
 * <p>The <em>ledger</em> is one number per 256-block square of the map: how much
 * has fallen and not yet melted, saved with the world. It is fed by whatever
 * {@link Sky#precipitating} reports, and it thaws where the air is warm or
 * {@link Calendar#melting} says so.
 *
 * <p>The ground is brought to the ledger a chunk at a time: when a chunk loads,
 * and a fixed number a tick round each player. Only the top of each column is
 * touched.
 */
public final class Snowfall {
    private Snowfall() { }

    /** Block update flags for laying and lifting: send to clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;

    /** Chunks that have just loaded, waiting to be handed to the ledger. */
    private static final Queue<Long> arrived = new ConcurrentLinkedQueue<>();
    /** Chunks waiting their turn to be brought to the ledger. */
    private static final LongArrayFIFOQueue waiting = new LongArrayFIFOQueue();
    /**
     * Holds exactly the keys that are in waiting, so a chunk is queued at most once; every enqueue
     * or dequeue on waiting must be matched here.
     */
    private static final LongOpenHashSet queued = new LongOpenHashSet();
    /** Where in the squares round the players the next chunk is. */
    private static long cursor;
    /** Columns laid and lifted since the server started. */
    private static long laid, lifted;
    /** Squares found snowing in the current round over the ledger. */
    private static int sources;

    /** The ledger: one 256-block square per cell, by how much it lies. */
    public static final class Ledger extends SavedData {
        /**
         * Keyed by cell of the block coordinates shifted right by 8. A missing key reads as 0, the
         * fastutil default return value, and a depth that falls to 0 is removed rather than
         * stored.
         */
        final Long2FloatOpenHashMap depth = new Long2FloatOpenHashMap();

        /**
         * Returns the stored ledger under the name "auren_snowfall", built by load when it was
         * saved before and by the constructor when it was not.
         */
        static Ledger get(final ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(Ledger::load, Ledger::new, "auren_snowfall");
        }

        /**
         * Pairs the two arrays by index and stops at the shorter one; depths are stored in
         * hundredths, so 125 reads back as 1.25 layers.
         */
        private static Ledger load(final CompoundTag tag) {
            final Ledger ledger = new Ledger();
            final long[] squares = tag.m_128467_("cells");
            final int[] layers = tag.m_128465_("layersX100");
            for (int i = 0; i < squares.length && i < layers.length; i++) {
                ledger.depth.put(squares[i], layers[i] / 100f);
            }
            return ledger;
        }

        @Override
        public CompoundTag m_7176_(final CompoundTag tag) {
            final long[] squares = new long[depth.size()];
            final int[] layers = new int[depth.size()];
            int i = 0;
            for (final var entry : depth.long2FloatEntrySet()) {
                squares[i] = entry.getLongKey();
                layers[i++] = Math.round(entry.getFloatValue() * 100f);
            }
            tag.m_128388_("cells", squares);
            tag.m_128385_("layersX100", layers);
            return tag;
        }
    }

    /**
     * Puts cx in the high 32 bits and cz in the low 32. cz is masked so a negative value cannot
     * flip the high half: cx 1, cz -1 gives 0x00000001_FFFFFFFF, and work splits it back with
     * (int)(cell >> 32) and (int) cell.
     */
    private static long cell(final int cx, final int cz) {
        return ((long) cx << 32) ^ (cz & 0xffff_ffffL);
    }

    /** Layers a column lies at, by the ledger; 0 where none lies. */
    public static float depthAt(final ServerLevel level, final int x, final int z) {
        // Shifting right by 8 floors the division by 256, so x = 255 is in square 0 and x = -1 in
        // square -1.
        return Ledger.get(level).depth.get(cell(x >> 8, z >> 8));
    }

    /** Whether snow lies on a chunk's square at all. */
    static boolean lies(final ServerLevel level, final ChunkPos chunk) {
        // The chunk's corner coordinates pick the square; because 256 is a multiple of 16, a whole
        // chunk always falls in one square.
        return SnowfallConfig.ENABLED.get() && !Calendar.melting(level)
            && depthAt(level, chunk.m_45604_(), chunk.m_45605_()) >= 0.5f;
    }

    /** Lays ({@code layers > 0}) or thaws ({@code < 0}) snow at a place; returns the new depth. */
    static float add(final ServerLevel level, final int x, final int z,
        final float layers) {
        final Ledger ledger = Ledger.get(level);
        final long cell = cell(x >> 8, z >> 8);
        // Clamped to between 0 and MAX_LAYERS: with a maximum of 2, 1.8 + 0.5 becomes 2, and 0.3 -
        // 0.5 becomes 0 and drops the entry. The ledger is marked afterwards even when the clamped
        // value equals the old one.
        final float now = Math.max(0f, Math.min(SnowfallConfig.MAX_LAYERS.get(),
            ledger.depth.get(cell) + layers));
        if (now <= 0f) {
            ledger.depth.remove(cell);
        } else {
            ledger.depth.put(cell, now);
        }
        ledger.m_77762_();
        return now;
    }

    /** A chunk has loaded in the overworld: queue it for a pass. */
    public static void onChunkLoad(final ChunkEvent.Load event) {
        if (!SnowfallConfig.ENABLED.get()
            || !(event.getLevel() instanceof final ServerLevel level)
            || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // Loads beyond QUEUE are dropped rather than queued, and such chunks are reached only by
        // the round of the players. Note that size() on a ConcurrentLinkedQueue walks the whole
        // queue.
        if (arrived.size() < SnowfallConfig.QUEUE.get()) {
            arrived.add(event.getChunk().m_7697_().m_45588_());
        }
    }

    static void tick(final ServerLevel level, final int tick) {
        if (!SnowfallConfig.ENABLED.get()) {
            // When switched off, all three queues are emptied together so queued never names a
            // chunk that waiting no longer holds; the ledger itself is kept.
            if (!arrived.isEmpty() || !waiting.isEmpty()) {
                arrived.clear();
                waiting.clear();
                queued.clear();
            }
            return;
        }
        // Every 600 ticks, start a new round over the ledger.
        if (tick % 600 == 311) {
            feed(level);
        }
        // Called before the timer below starts, so its cost is charged to snowfallLedger inside
        // work and not to snowfall.
        work(level);
        final long started = Budget.start();
        // Move newly loaded chunks into the waiting queue, dropping the oldest when full.
        Long arrival;
        while ((arrival = arrived.poll()) != null) {
            // When full, the oldest waiting chunk is dropped to make room. Because waiting always
            // holds as many keys as queued, it is never empty here.
            if (queued.size() >= SnowfallConfig.QUEUE.get()) {
                queued.remove(waiting.dequeueLong());
            }
            if (queued.add(arrival)) {
                waiting.enqueue(arrival);
            }
        }
        // Up to half the budget (rounded up) goes to loaded chunks, the rest round the players.
        int left = SnowfallConfig.CHUNKS_PER_TICK.get();
        // With CHUNKS_PER_TICK 3, up to (3 + 1) / 2 = 2 loaded chunks are passed and left drops to
        // 1 for the players. If fewer are waiting, the unused share goes to the players instead.
        for (int quarter = (left + 1) / 2; quarter > 0 && !waiting.isEmpty(); quarter--, left--) {
            final long chunk = waiting.dequeueLong();
            queued.remove(chunk);
            // A null result means nothing is passed, but the slot is still spent.
            final LevelChunk got = level.m_7726_().m_7131_(
                ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk));
            if (got != null) {
                pass(level, got);
            }
        }
        // Round each player in turn, one square of the area at a time.
        final List<ServerPlayer> players = level.m_6907_();
        if (!players.isEmpty()) {
            final int radius = SnowfallConfig.RADIUS.get();
            final int side = radius * 2 + 1;
            for (int i = 0; i < left; i++) {
                // cursor interleaves the players. With 2 players and radius 6 (side 13, 169
                // squares), cursor 0 and 1 give players 0 and 1 square 0, and cursor 2 and 3 give
                // them square 1, so each area is covered every 338 steps. The modulo uses the
                // current player count, so a join or leave shifts the assignment.
                final ServerPlayer player = players.get((int) (cursor % players.size()));
                // A player for whom m_5833_ holds is skipped, but the step is still used and the
                // cursor still moves.
                if (!player.m_5833_()) {
                    // at runs row by row: at % side - radius is the x offset and at / side -
                    // radius the z offset, so at 0 is (-radius, -radius) and side * side - 1 is
                    // (+radius, +radius), in chunks from the player's block position shifted right
                    // by 4.
                    final int at = (int) ((cursor / players.size()) % (long) (side * side));
                    final LevelChunk got = level.m_7726_().m_7131_(
                        (player.m_146903_() >> 4) + at % side - radius,
                        (player.m_146907_() >> 4) + at / side - radius);
                    if (got != null) {
                        pass(level, got);
                    }
                }
                cursor++;
            }
        }
        Budget.stop("snowfall", started);
    }

    // ---- the forecast writing the ledger ----

    /** Scratch for {@link #feed}, reused between rounds. */
    private static final Long2IntOpenHashMap falling = new Long2IntOpenHashMap();
    /**
     * Snowing squares first, then the other squares the ledger holds; each square appears once.
     */
    private static final LongArrayList round = new LongArrayList();
    /** Ground temperature per square, kept for the current sub-season. */
    private static final Long2FloatOpenHashMap groundKept = new Long2FloatOpenHashMap();
    private static String groundSeason = "";
    /**
     * Index in round of the next square work will take; feed resets it to 0.
     */
    private static int roundAt;
    /**
     * A snapshot taken by feed and used for the whole round; it is null outside a round, which is
     * how work knows to do nothing.
     */
    private static Sky.Air air;
    /** How many squares are worked a tick. */
    private static final int SQUARES_PER_TICK = 240;
    /** How many of those may read the ground anew. */
    private static final int GROUND_READS_PER_TICK = 24;

    /**
     * Start a round over the ledger: count the storms over each square and list
     * every square that is snowing or holds snow, to be worked through a few at
     * a time by {@link #work}.
     */
    private static void feed(final ServerLevel level) {
        final long started = Budget.start();
        final Ledger ledger = Ledger.get(level);
        final String season = Sky.subSeason(level);
        // Cached ground temperatures belong to one sub-season, so a change of name clears them
        // all.
        if (!season.equals(groundSeason)) {
            // Ground temperatures change with the sub-season.
            groundSeason = season;
            groundKept.clear();
        }
        // A hard cap on the cache: past 60,000 squares everything is dropped and read again, at up
        // to 24 a tick.
        if (groundKept.size() > 60_000) {
            groundKept.clear();
        }
        falling.clear();
        round.clear();
        // Any unfinished round is abandoned here and the new list starts from its first square.
        roundAt = 0;
        air = Sky.air(level);
        final List<double[]> storms = Sky.precipitating(level);
        // sources is raised only by work as it goes, so between feeds it counts the round done so
        // far.
        sources = 0;
        for (final double[] storm : storms) {
            // Each storm is read as x, z and radius in blocks. Example: x 300, z -10, radius 400
            // gives reach 2 and home square (1, -1), so squares -1..3 by -3..1 are tested, 25 in
            // all.
            final int reach = (int) Math.ceil(storm[2] / 256.0);
            final int cx0 = (int) Math.floor(storm[0] / 256.0);
            final int cz0 = (int) Math.floor(storm[1] / 256.0);
            for (int cx = cx0 - reach; cx <= cx0 + reach; cx++) {
                for (int cz = cz0 - reach; cz <= cz0 + reach; cz++) {
                    // Squares whose centre lies within the storm's radius plus half a square.
                    if (!(Math.hypot(cx * 256 + 128 - storm[0], cz * 256 + 128 - storm[1])
                        > storm[2] + 128)) {
                        falling.addTo(cell(cx, cz), 1);
                    }
                }
            }
        }
        // The squares to work: all that is snowing, and all that holds snow and is not.
        round.addAll(falling.keySet());
        // Squares already counted as snowing are skipped so none is listed twice.
        for (final long cell : ledger.depth.keySet()) {
            if (!falling.containsKey(cell)) {
                round.add(cell);
            }
        }
        // Keep the ledger from growing without bound.
        if (ledger.depth.size() > 20_000) {
            ledger.depth.clear();
            ledger.m_77762_();
        }
        Budget.stop("snowfallLedger", started);
    }

    /** Work through up to {@value #SQUARES_PER_TICK} squares of the current round. */
    private static void work(final ServerLevel level) {
        // Returns at once before the first feed and after a round has finished.
        if (air == null || roundAt >= round.size()) {
            return;
        }
        final long started = Budget.start();
        final Ledger ledger = Ledger.get(level);
        final float max = SnowfallConfig.MAX_LAYERS.get();
        // The per-minute rates are halved because each square is worked once per 600 ticks, half a
        // minute at the usual 20 ticks a second: 0.25 layers a minute becomes 0.125 per storm per
        // round.
        final float fall = (float) (SnowfallConfig.LAYERS_PER_MINUTE.get() / 2.0);
        final float melt = (float) (SnowfallConfig.MELT_PER_MINUTE.get() / 2.0);
        final double snowBelow = SnowfallConfig.SNOW_BELOW_C.get();
        final double thaw = SnowfallConfig.THAW_C.get();
        final int sea = level.m_5736_();
        int ground = 0;
        boolean changed = false;
        final boolean melting = Calendar.melting(level);
        for (int step = 0; step < SQUARES_PER_TICK && roundAt < round.size(); step++) {
            final long cell = round.getLong(roundAt);
            final int cx = (int) (cell >> 32);
            final int cz = (int) cell;
            final double mx = cx * 256 + 128;
            final double mz = cz * 256 + 128;
            // Ground temperature at the square's middle: kept once read, and read
            // at most GROUND_READS_PER_TICK times a tick.
            final float groundC;
            // Once 24 new reads have been made this tick, the next uncached square ends the batch.
            // roundAt is not advanced, so that square is first in line next tick; cached squares
            // cost no read.
            if (groundKept.containsKey(cell)) {
                groundC = groundKept.get(cell);
            } else if (ground++ >= GROUND_READS_PER_TICK) {
                break;
            } else {
                groundC = (float) Sky.groundC(level, BlockPos.m_274561_(mx, sea, mz));
                groundKept.put(cell, groundC);
            }
            // Advanced only after the temperature is known, so a break never skips a square.
            roundAt++;
            final double airC = air.tempC(groundC, mx, mz);
            final int storms = falling.get(cell);
            final float was = ledger.depth.get(cell);
            // Melting season or warm air thaws it; a cold square under storms
            // gains snow, once for each storm over it.
            float now = was;
            // Thawing is checked first, so a warm square loses melt each round even under storms.
            // Air between snowBelow and thaw leaves lying snow unchanged.
            if (melting || airC > thaw) {
                now = was - melt;
            } else if (storms > 0 && airC <= snowBelow) {
                // Example: fall 0.125, two storms, was 1.9 and max 2 gives min(2, 2.15) = 2.
                // sources counts the square even when it was already at the maximum and nothing
                // changes.
                now = Math.min(max, was + fall * storms);
                sources++;
            }
            if (now != was) {
                // A square thawed to 0 or below leaves the ledger, and so it leaves the next
                // round's list unless storms are over it.
                if (now <= 0f) {
                    ledger.depth.remove(cell);
                } else {
                    ledger.depth.put(cell, now);
                }
                changed = true;
            }
        }
        if (changed) {
            ledger.m_77762_();
        }
        if (roundAt >= round.size()) {
            air = null;
        }
        Budget.stop("snowfallLedger", started);
    }

    /** Lays or lifts snow across the chunks round a player; returns how many columns changed. */
    static int sweep(final ServerPlayer player) {
        final ServerLevel level = player.m_284548_();
        final int radius = SnowfallConfig.RADIUS.get();
        int changed = 0;
        // Covers the whole (2 * radius + 1) square area at once, outside the tick budget: radius 6
        // means 169 chunks in one call.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                final LevelChunk chunk = level.m_7726_().m_7131_(
                    (player.m_146903_() >> 4) + dx, (player.m_146907_() >> 4) + dz);
                if (chunk != null) {
                    changed += pass(level, chunk);
                }
            }
        }
        return changed;
    }

    /**
     * Brings the top of each column in one chunk to its square's ledger depth and returns how many
     * columns changed. The whole part of the depth goes to every column; the fraction adds one
     * more layer only where Thaw.due holds. A single temperature at the chunk's middle decides
     * whether the chunk is warm. Warm chunks may only lose layers and cold chunks may only gain
     * them.
     */
    private static int pass(final ServerLevel level, final LevelChunk chunk) {
        final ChunkPos cp = chunk.m_7697_();
        final float depth = depthAt(level, cp.m_45604_(), cp.m_45605_());
        final int whole = (int) Math.floor(depth);
        final int max = SnowfallConfig.MAX_LAYERS.get();
        final double part = depth - whole;
        // One air reading per chunk, at its middle and at sea level.
        final boolean warm = Sky.tempC(level, new BlockPos(cp.m_151390_(),
            level.m_5736_(), cp.m_151393_())) > SnowfallConfig.THAW_C.get();
        // During the melting calendar nothing is touched, whatever the ledger or the air says.
        if (Calendar.melting(level)) {
            return 0;
        }
        // A chunk with no depth is still visited when warm, because layers lying there may need
        // lifting; a cold chunk with no depth has nothing to do.
        if (depth <= 0f && !warm) {
            return 0;
        }
        final int snowline = SeasonsConfig.SNOWLINE.get();
        int changed = 0;
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int wx = cp.m_45604_() + x;
                final int wz = cp.m_45605_() + z;
                final int ground = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                // At or above the snow line it is left alone.
                if (ground >= snowline) {
                    continue;
                }
                final BlockState topState = chunk.m_8055_(at.m_122178_(wx, ground, wz));
                final int topLayers = topState.m_60713_(Blocks.f_50125_)
                    ? topState.m_61143_(SnowLayerBlock.f_56581_) : 0;
                // The fractional part of the depth gives the extra layer to some columns only.
                final int want = Math.min(max, whole
                    + (part > 0 && Thaw.due(wx, wz, part) ? 1 : 0));
                // Only lay while cold and only lift while warm.
                if (topLayers == want || (topLayers > want && !warm)
                    || (topLayers < want && warm) || topLayers > max) {
                    continue;
                }
                if (topLayers == 0) {
                    // New snow needs a dry, solid top with air above it that snow can stand on.
                    if (want == 0 || topState.m_60795_() || !topState.m_60819_().m_76178_()) {
                        continue;
                    }
                    // at is moved to the cell above the top, and the new block goes there rather
                    // than at ground.
                    at.m_122178_(wx, ground + 1, wz);
                    if (ground + 1 >= level.m_151558_()
                        || !chunk.m_8055_(at).m_60795_()
                        || !Blocks.f_50125_.m_49966_().m_60710_(level, at)) {
                        continue;
                    }
                    put(level, at, Blocks.f_50125_.m_49966_()
                        .m_61124_(SnowLayerBlock.f_56581_, Integer.valueOf(want)));
                    laid++;
                } else if (want == 0) {
                    // With layers on top and none wanted, the top block is replaced outright
                    // instead of being set to 0 layers.
                    put(level, at, Blocks.f_50016_.m_49966_());
                    lifted++;
                } else {
                    // Only the layer count is changed, so the state's other properties carry over.
                    put(level, at, topState.m_61124_(SnowLayerBlock.f_56581_,
                        Integer.valueOf(want)));
                    if (want > topLayers) {
                        laid++;
                    } else {
                        lifted++;
                    }
                }
                changed++;
            }
        }
        return changed;
    }

    /**
     * Places the state with FLAGS, then fixes the block below if it has the f_61451_ property. The
     * value is set true exactly when the new state is the block pass lays, and it is written only
     * when it differs, which avoids a second update when it already matches.
     */
    private static void put(final ServerLevel level, final BlockPos at, final BlockState state) {
        level.m_7731_(at, state, FLAGS);
        // Keep the block below showing snow on it only while snow is there.
        final BlockPos below = at.m_7495_();
        final BlockState under = level.m_8055_(below);
        if (under.m_61138_(BlockStateProperties.f_61451_)
            && under.m_61143_(BlockStateProperties.f_61451_) != state.m_60713_(Blocks.f_50125_)) {
            level.m_7731_(below, under.m_61124_(BlockStateProperties.f_61451_,
                Boolean.valueOf(state.m_60713_(Blocks.f_50125_))), FLAGS);
        }
    }

    /** A one-line report of the snowfall's state round a player. */
    static String describe(final ServerPlayer player) {
        final ServerLevel level = player.m_284548_();
        final Ledger ledger = Ledger.get(level);
        // The counts are static and cover everything since start. The snowing count may cover only
        // part of a round. A chunk in both the arrival and waiting queues is counted twice in the
        // last figure.
        return String.format("Snowfall %s: %.2f layer(s) lie on this square by the ledger; "
                + "%d square(s) hold snow; %d thing(s) snowing at the last look; "
                + "air here %.1f C; since start %d column(s) laid, %d lifted, %d chunk(s) waiting.",
            SnowfallConfig.ENABLED.get() ? "on" : "OFF",
            depthAt(level, player.m_146903_(), player.m_146907_()),
            ledger.depth.size(), sources,
            Sky.tempC(level, player.m_20183_()), laid, lifted,
            waiting.size() + arrived.size());
    }
}
