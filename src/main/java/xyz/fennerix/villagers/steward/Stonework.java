/*
 * Faces exposed banks of earth and stone around one town with masonry, a bounded number of columns
 * per call. A Sweep holds the town's bounds, building and keep boxes, road keys and a row-major
 * cursor. step advances the cursor, skips columns that fail the level's chunk check, lie inside a
 * box or are far from the town, may put a road lamp, and otherwise scans the column downward for
 * runs of raw, covered, side-exposed blocks. Each finished run goes to dress, which asks stone for
 * the block of every course. All choices come from coordinate arithmetic and hash, so repeated
 * passes pick the same blocks.
 */
package xyz.fennerix.villagers.steward;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Dressed stone: the masonry a steward would cut and fix with its own hands.
 *
 * <p>Where the town's ground stands as a bare face of earth or stone near its buildings
 * and roads, the steward faces it: a footing course, the stone curtain in between, a
 * capping course under the turf, and at measured steps a rune course.
 *
 * <p>Two things are kept even here:
 * <ul>
 *   <li>Nothing is faced inside a building or a kept area.</li>
 *   <li>Only the faces that <em>show</em> are dressed: the column must break open to at
 *       least one side.</li>
 * </ul>
 *
 * <p>The sweep is slow, a limited number of columns a tick.
 */
final class Stonework {

    private Stonework() {}

    /** One town's ground, walked column by column. */
    static final class Sweep {
        final String town;
        /**
         * Inclusive column bounds: the cursor runs x from x1 to x2, then steps z, until z passes
         * z2.
         */
        final int x1, z1, x2, z2;
        /**
         * Building boxes: columns inside them are skipped, and columns within NEAR blocks of them
         * count as near the town.
         */
        final List<Roads.Box> boxes;
        /**
         * Road column keys built by Roads.key; a column within three blocks of one on both axes
         * counts as near, and lamps go only beside them.
         */
        final Set<Long> roads;
        /**
         * Areas skipped like buildings, but they do not make a column count as near.
         */
        final List<Roads.Box> keep;
        /**
         * Next column to look at; starts at (x1, z1).
         */
        int x, z;
        int faced;   // masonry blocks set
        int runes;   // rune courses set
        int lamps;   // road lamps placed
        /**
         * Set once z passes z2; after that, step does no more work for this sweep.
         */
        boolean done;

        Sweep(String town, int x1, int z1, int x2, int z2,
              List<Roads.Box> boxes, Set<Long> roads, List<Roads.Box> keep) {
            this.town = town;
            this.x1 = x1;
            this.z1 = z1;
            this.x2 = x2;
            this.z2 = z2;
            this.boxes = boxes;
            this.roads = roads;
            this.keep = keep;
            this.x = x1;
            this.z = z1;
        }
    }

    /** Ground the town can be dressed over: the earth and rock a cut lays bare. */
    static boolean raw(BlockState s) {
        // Matches any of seven listed blocks or one block tag.
        return s.m_60713_(Blocks.f_50493_)
                || s.m_60713_(Blocks.f_50546_)
                || s.m_60713_(Blocks.f_152549_)
                || s.m_60713_(Blocks.f_50440_)
                || s.m_60713_(Blocks.f_50599_)
                || s.m_204336_(BlockTags.f_13061_)
                || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_50129_);
    }

    /** Nothing solid standing against the face: air, dry replaceable blocks and the like. */
    private static boolean open(BlockState s) {
        // The replaceable clause also needs the state to hold no fluid, the same check step uses
        // for fluid above a face.
        return s.m_60795_()
                || (s.m_247087_() && s.m_60819_().m_76178_())
                || s.m_60713_(Blocks.f_50125_)
                || s.m_204336_(BlockTags.f_13035_);
    }

    /** Deterministic noise: the same stones get the same courses, every pass. */
    private static int hash(int x, int y, int z) {
        // Mixes the three coordinates with multiplies, xor and shifts; the final mask clears the
        // sign bit, so callers taking % 100 get 0 to 99.
        int h = x * 73428767 ^ (z * 912931) ^ (y * 19349663);
        h ^= (h >>> 13);
        h *= 1274126177;
        h ^= (h >>> 16);
        return h & 0x7fffffff;
    }

    /** The masonry for course {@code h} of a {@code high}-course face at this column. */
    static Block stone(int x, int y, int z, int h, int high) {
        return stone(x, y, z, h, high, false);
    }

    /**
     * The masonry for one course of a face. Desert towns get their own set of stones.
     */
    static Block stone(int x, int y, int z, int h, int high, boolean desert) {
        // Course h counts from 0 at the foot of a run of high blocks. For high 4 on a rune column:
        // 0 footing or ember, 1 rune, 2 the stone over it, 3 capping. For high 3: footing, rune,
        // capping. For high 2: footing and one weathered course, since capping needs high of at
        // least 3.
        if (desert) {
            // A rune column is one where 3x + 5z is a multiple of RUNE_EVERY: with 7, x=3, z=1
            // gives 14 and qualifies, while x=4, z=1 gives 17 and does not.
            boolean runeCol = Math.floorMod(x * 3 + z * 5, WorksConfig.RUNE_EVERY.get()) == 0;
            if (h == 0) {
                // An ember goes where x + 2z is a multiple of EMBER_EVERY: with 13, x=1, z=6 gives
                // 13 and an ember.
                return (Math.floorMod(x + 2 * z, WorksConfig.EMBER_EVERY.get()) == 0)
                        ? Blocks.f_220859_   // ember in the footing
                        : Blocks.f_50064_;   // footing
            }
            if (runeCol && high >= 3 && h == 1) {
                return Blocks.f_50537_;      // the rune course
            }
            if (runeCol && high >= 4 && h == 2) {
                return Blocks.f_50063_;      // the stone over the rune
            }
            // Checked after the rune branches, so at high 3 a rune column's h=2 is capping; at
            // high 4 the over-rune stone sits at h=2 and the capping at h=3.
            if (h == high - 1 && high >= 3) {
                return Blocks.f_50471_;      // the capping course under the turf
            }
            // Below 65 gives the first stone, 65 to 84 the second and 85 to 99 the third, so about
            // 65, 20 and 15 in a hundred.
            int r = hash(x, y, z) % 100;     // weathered courses: a mix of three stones
            return (r < 65) ? Blocks.f_220844_ : (r < 85) ? Blocks.f_220843_ : Blocks.f_50062_;
        }
        // Same layout as the desert branch, built from another set of blocks.
        boolean runeCol = Math.floorMod(x * 3 + z * 5, WorksConfig.RUNE_EVERY.get()) == 0;
        if (h == 0) {
            return (Math.floorMod(x + 2 * z, WorksConfig.EMBER_EVERY.get()) == 0)
                    ? Blocks.f_50450_          // ember in the footing
                    : Blocks.f_152555_;        // footing
        }
        if (runeCol && high >= 3 && h == 1) {
            return Blocks.f_152593_;           // the rune course
        }
        if (runeCol && high >= 4 && h == 2) {
            return Blocks.f_50729_;            // the stone over the rune
        }
        if (h == high - 1 && high >= 3) {
            return Blocks.f_152559_;           // capping course under the turf
        }
        // Shares are 72, 15 and 13 in a hundred; r = 80 lands on the second stone.
        int r = hash(x, y, z) % 100;           // weathered courses: a mix of three stones
        return (r < 72) ? Blocks.f_152589_ : (r < 87) ? Blocks.f_152594_ : Blocks.f_152551_;
    }

    /** True when this column is worth looking at: near a building or a road. */
    private static boolean nearTown(Sweep s, int x, int z) {
        // A column is near when it lies within NEAR blocks of a building box on both axes (a
        // square margin), or when any column in the 7 by 7 square centred on it is a road.
        int near = WorksConfig.NEAR.get();
        for (Roads.Box b : s.boxes) {
            if (x >= b.x1() - near && x <= b.x2() + near && z >= b.z1() - near && z <= b.z2() + near) {
                return true;
            }
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (s.roads.contains(Roads.key(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Walk up to N columns for a tick, facing every bank that is due. */
    static void step(ServerLevel level, Sweep s) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // Looked up once per call, although dress and lamp repeat the lookup themselves.
        boolean desert = DesertConfig.is(s.town);
        // At most PER_TICK columns per call, and fewer when the sweep finishes partway.
        for (int n = WorksConfig.PER_TICK.get(); n > 0 && !s.done; n--) {
            int x = s.x, z = s.z;
            // The cursor moves on before the column is judged, so every continue below still
            // advances the sweep. done is set when the last column (x2, z2) is taken, and that
            // column is still processed in this iteration.
            if (++s.x > s.x2) {
                s.x = s.x1;
                if (++s.z > s.z2) {
                    s.done = true;
                }
            }
            // Checks the chunk of the column, the chunks holding (x-1, z-1) and (x+1, z+1), and
            // the chunks of its four side neighbours; a column failing any of them is passed over
            // for this sweep.
            if (!level.m_7232_(x >> 4, z >> 4)
                    || !level.m_7232_((x - 1) >> 4, (z - 1) >> 4)
                    || !level.m_7232_((x + 1) >> 4, (z + 1) >> 4)
                    || !level.m_7232_((x - 1) >> 4, z >> 4)
                    || !level.m_7232_((x + 1) >> 4, z >> 4)
                    || !level.m_7232_(x >> 4, (z - 1) >> 4)
                    || !level.m_7232_(x >> 4, (z + 1) >> 4)) {
                continue;
            }
            // A column inside any building box or keep box is never faced, even beside a road.
            boolean inside = false;
            for (Roads.Box b : s.boxes) {
                if (b.has(x, z)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                for (Roads.Box b : s.keep) {
                    if (b.has(x, z)) {
                        inside = true;
                        break;
                    }
                }
            }
            if (inside || !nearTown(s, x, z)) {
                continue;
            }
            // One below the height-map value, which ignores leaves, taken as the column's top
            // block.
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // A column that gets a lamp is counted and is not faced in this pass.
            if (WorksConfig.LAMPS.get() && lamp(level, s, x, z, top, p)) {
                s.lamps++;
                continue;
            }
            // Face every exposed run in the column down to 40 blocks below the top, not
            // just the top one.
            int runTop = Integer.MIN_VALUE;
            // Never reads lower than one above the level's minimum height. runTop holds the
            // highest y of the run now open, or MIN_VALUE when there is none.
            for (int y = top; y >= Math.max(level.m_141937_() + 1, top - 40); y--) {
                BlockState st = level.m_8055_(p.m_122178_(x, y, z));
                // The block above must not be open; the top block usually has open space above it,
                // so it fails this test and the turf is kept. The fluid check reads q where the
                // open check left it, at y+1, before shows moves q.
                boolean face = (raw(st) || (desert && (st.m_204336_(BlockTags.f_13029_)
                        || st.m_204336_(BlockTags.f_198156_) || st.m_60713_(Blocks.f_50062_)
                        || st.m_60713_(Blocks.f_50394_))))
                        && !open(level.m_8055_(q.m_122178_(x, y + 1, z)))        // covered above
                        && level.m_8055_(q).m_60819_().m_76178_()                // no fluid above
                        && shows(level, x, y, z, q);                             // open to a side
                if (face) {
                    if (runTop == Integer.MIN_VALUE) {
                        runTop = y;
                    }
                } else if (runTop != Integer.MIN_VALUE) {
                    dress(level, s, x, z, y + 1, runTop, p);
                    runTop = Integer.MIN_VALUE;
                }
            }
        }
    }

    /** True if an open block touches the column at {@code y} on some side - the masonry would show. */
    private static boolean shows(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos q) {
        // Tests the four horizontal neighbours at the same height, overwriting q.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (open(level.m_8055_(q.m_122178_(x + d.m_122429_(), y, z + d.m_122431_())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Face the run of the column from {@code foot} up to {@code head}. A run lower than
     * the configured minimum is left as it is.
     */
    private static void dress(ServerLevel level, Sweep s, int x, int z, int foot, int head,
                              BlockPos.MutableBlockPos p) {
        // Both ends are counted: foot 66 and head 69 give 4.
        int high = head - foot + 1;
        // MIN_HIGH is at least 2 by its config range, so a single exposed block is never faced.
        if (high < WorksConfig.MIN_HIGH.get()) {
            return;
        }
        for (int y = foot; y <= head; y++) {
            // Passing y - foot makes the foot course 0 and the head course high - 1.
            Block b = stone(x, y, z, y - foot, high, DesertConfig.is(s.town));
            level.m_7731_(p.m_122178_(x, y, z), b.m_49966_(), 2);
            s.faced++;
            // Counts either of the two blocks stone returns for the rune course, desert or not.
            if (b == Blocks.f_152593_ || b == Blocks.f_50537_) {
                s.runes++;
            }
        }
    }

    /**
     * Place a road lamp: a lantern on a stone post beside a road, only where the ground
     * suits and the column is clear for three blocks above it.
     */
    private static boolean lamp(ServerLevel level, Sweep s, int x, int z, int top,
                                BlockPos.MutableBlockPos p) {
        // Road columns never take a lamp. The hash at a fixed y of 7 passes about one column in
        // LAMP_EVERY, and the same columns on every pass.
        if (s.roads.contains(Roads.key(x, z))
                || Math.floorMod(hash(x, 7, z), WorksConfig.LAMP_EVERY.get()) != 0) {
            return false;
        }
        // Only beside a road: exactly one horizontal neighbour is road.
        int beside = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (s.roads.contains(Roads.key(x + d.m_122429_(), z + d.m_122431_()))) {
                beside++;
            }
        }
        // Zero means the column is not beside a road; two or more means a corner or a gap between
        // roads. Both are refused.
        if (beside != 1) {
            return false;
        }
        // No other lantern within five blocks.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                if (level.m_8055_(p.m_122178_(x + dx, top + 2, z + dz)).m_60713_(Blocks.f_50681_)
                        || level.m_8055_(p.m_122178_(x + dx, top + 3, z + dz)).m_60713_(Blocks.f_50681_)
                        || level.m_8055_(p.m_122178_(x + dx, top + 1, z + dz)).m_60713_(Blocks.f_50681_)) {
                    return false;
                }
            }
        }
        // The ground under the post must carry one of two tags, or in a desert town one of the
        // desert tags or the extra block.
        BlockState ground = level.m_8055_(p.m_122178_(x, top, z));
        boolean desert = DesertConfig.is(s.town);
        if (!(ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13061_)
                || (desert && (ground.m_204336_(BlockTags.f_13029_)
                || ground.m_204336_(BlockTags.f_198156_) || ground.m_60713_(Blocks.f_50062_))))) {
            return false;
        }
        for (int y = top + 1; y <= top + 3; y++) { // a clear three blocks up, lantern included
            // Each of the three blocks must be air, the one extra block that open() also accepts,
            // or pass the same replaceable check that open uses.
            if (!level.m_8055_(p.m_122178_(x, y, z)).m_60795_()
                    && !level.m_8055_(p).m_60713_(Blocks.f_50125_) && !level.m_8055_(p).m_247087_()) {
                return false;
            }
        }
        // The post, then a standing lantern on it.
        level.m_7731_(p.m_122178_(x, top + 1, z),
                (desert ? Blocks.f_50613_ : Blocks.f_152554_).m_49966_(), 3);
        level.m_7731_(p.m_122178_(x, top + 2, z),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false), 3);
        return true;
    }
}
