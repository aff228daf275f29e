/*
 * The steward's roads: columns packed into one long by key, a way search between a building's door
 * and the town's road network, the grading of that way into heights a villager can walk, and the
 * laying of it. A road is one column wide: its top is a dirt path at the graded height, the ground
 * above it is cut away to head room, a shallow hollow under it is filled with earth and a deep one
 * is bridged by a stone deck. Data keeps, per town, the road columns and the joined buildings, and
 * per building the game time of its last failed road, in the overworld's saved data "auren_roads".
 */
package xyz.fennerix.villagers.steward;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

final class Roads {

    /** The most a way may climb or fall between two neighbouring columns before grading. */
    private static final int STEP = 2;

    /** Blocks of head room cleared above a road. */
    private static final int HEAD = 3;

    /** A hollow deeper than this under a road is decked in stone rather than filled. */
    private static final int FILL = 2;

    /** The four neighbours of a column. */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private Roads() {}

    /** A ground box on the flat, both corners included. */
    record Box(int x1, int z1, int x2, int z2) {
        boolean has(int x, int z) {
            return x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }
    }

    /** What lay did: columns laid, blocks cut away above, filled below, and decked. */
    record Built(int cells, int cut, int filled, int decked) {}

    /** One column, x in the high half and z in the low half. */
    static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    static int kx(long k) {
        return (int) (k >> 32);
    }

    static int kz(long k) {
        return (int) k;
    }

    /**
     * The height of a column's top firm block, or Integer.MIN_VALUE when the column is unloaded or
     * its top is water or another fluid.
     */
    static int surface(ServerLevel level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (y < level.m_141937_()) {
            return Integer.MIN_VALUE;
        }
        BlockState s = level.m_8055_(new BlockPos(x, y, z));
        if (!s.m_60819_().m_76178_()) {
            return Integer.MIN_VALUE;
        }
        return y;
    }

    /**
     * The cheapest way from the column from to any column of the network, inside the bounds, over
     * no box, unloaded column or water, climbing at most STEP between neighbours. The search aims
     * at the anchor (ax, az). Each step is {x, y, z} with y the surface, from the door to the
     * network's column; null when there is no way.
     */
    static List<long[]> find(ServerLevel level, long from, Set<Long> network, List<Box> boxes,
                             int x1, int z1, int x2, int z2, int ax, int az) {
        int fy = surface(level, kx(from), kz(from));
        if (fy == Integer.MIN_VALUE) {
            return null;
        }
        Map<Long, Integer> height = new HashMap<>();
        Map<Long, Double> cost = new HashMap<>();
        Map<Long, Long> back = new HashMap<>();
        height.put(from, fy);
        cost.put(from, 0.0);
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        open.add(new double[] {Math.hypot(kx(from) - ax, kz(from) - az), from});
        Set<Long> closed = new HashSet<>();
        while (!open.isEmpty()) {
            long k = (long) open.poll()[1];
            if (!closed.add(k)) {
                continue;
            }
            if (network.contains(k)) {
                List<long[]> path = new ArrayList<>();
                for (Long at = k; at != null; at = back.get(at)) {
                    path.add(new long[] {kx(at), height.get(at), kz(at)});
                }
                Collections.reverse(path);
                return path;
            }
            int x = kx(k), z = kz(k), y = height.get(k);
            for (int[] d : SIDES) {
                int nx = x + d[0], nz = z + d[1];
                long n = key(nx, nz);
                if (nx < x1 || nx > x2 || nz < z1 || nz > z2 || closed.contains(n) || inside(boxes, nx, nz)) {
                    continue;
                }
                Integer ny = height.get(n);
                if (ny == null) {
                    ny = surface(level, nx, nz);
                    height.put(n, ny);
                }
                if (ny == Integer.MIN_VALUE || Math.abs(ny - y) > STEP) {
                    continue;
                }
                // A climb costs twice a flat step, so the way keeps to level ground where it can.
                double c = cost.get(k) + 1 + 2 * Math.abs(ny - y);
                if (c < cost.getOrDefault(n, Double.MAX_VALUE)) {
                    cost.put(n, c);
                    back.put(n, k);
                    open.add(new double[] {c + Math.hypot(nx - ax, nz - az), n});
                }
            }
        }
        return null;
    }

    /**
     * The road's height at each step of a way: the ends stay at their ground, and between them
     * each height is the ground's as near as a rise of one a step from either end allows.
     */
    static int[] grade(List<long[]> path) {
        int n = path.size();
        int[] t = new int[n];
        int first = (int) path.get(0)[1];
        int last = (int) path.get(n - 1)[1];
        for (int i = 0; i < n; i++) {
            int ground = (int) path.get(i)[1];
            int lo = Math.max(first - i, last - (n - 1 - i));
            int hi = Math.min(first + i, last + (n - 1 - i));
            t[i] = i == 0 || i == n - 1 ? ground : Math.max(lo, Math.min(hi, ground));
        }
        // Neighbours between the ends are brought within one of each other, from the door outward;
        // the ends keep their ground, so a way too steep for its length stays unwalkable.
        for (int i = 1; i < n - 1; i++) {
            t[i] = Math.max(t[i - 1] - 1, Math.min(t[i - 1] + 1, t[i]));
        }
        return t;
    }

    /** Whether no step of the graded way rises or falls more than one. */
    static boolean walkable(int[] t) {
        for (int i = 1; i < t.length; i++) {
            if (Math.abs(t[i] - t[i - 1]) > 1) {
                return false;
            }
        }
        return true;
    }

    /** Lays the graded way and adds its columns to the network; columns inside a box are left. */
    static Built lay(ServerLevel level, List<long[]> path, int[] t, List<Box> boxes, Set<Long> network) {
        int cells = 0, cut = 0, filled = 0, decked = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < path.size(); i++) {
            int x = (int) path.get(i)[0], ground = (int) path.get(i)[1], z = (int) path.get(i)[2];
            int y = t[i];
            if (inside(boxes, x, z)) {
                continue;
            }
            // Head room: whatever stands above the road's top is taken away.
            for (int h = y + 1; h <= Math.max(ground, y) + HEAD; h++) {
                if (!level.m_8055_(at.m_122178_(x, h, z)).m_60795_()) {
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    cut++;
                }
            }
            // Under the road: a shallow hollow is filled with earth, a deep one gets a stone deck.
            if (y - ground > FILL) {
                level.m_7731_(at.m_122178_(x, y - 1, z), Blocks.f_50652_.m_49966_(), 2);
                decked++;
            } else {
                for (int h = ground + 1; h < y; h++) {
                    level.m_7731_(at.m_122178_(x, h, z), Blocks.f_50493_.m_49966_(), 2);
                    filled++;
                }
            }
            level.m_7731_(at.m_122178_(x, y, z), Blocks.f_152481_.m_49966_(), 2);
            network.add(key(x, z));
            cells++;
        }
        return new Built(cells, cut, filled, decked);
    }

    /** Whether the road columns join from to to, step by step over columns that still stand. */
    static boolean joined(ServerLevel level, Set<Long> network, long from, long to) {
        if (!network.contains(from) || !network.contains(to)) {
            return false;
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> todo = new ArrayDeque<>();
        todo.add(from);
        seen.add(from);
        while (!todo.isEmpty()) {
            long k = todo.poll();
            if (k == to) {
                return true;
            }
            for (int[] d : SIDES) {
                long n = key(kx(k) + d[0], kz(k) + d[1]);
                if (network.contains(n) && seen.add(n) && surface(level, kx(n), kz(n)) != Integer.MIN_VALUE) {
                    todo.add(n);
                }
            }
        }
        return false;
    }

    private static boolean inside(List<Box> boxes, int x, int z) {
        for (Box b : boxes) {
            if (b.has(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** Road columns and joined buildings by town, and failed roads' game times by building. */
    static final class Data extends SavedData {

        final Map<String, Set<Long>> roads = new LinkedHashMap<>();

        final Map<String, Set<Long>> joined = new LinkedHashMap<>();

        final Map<Long, Long> failedAt = new HashMap<>();

        static Data get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_().m_164861_(Data::load, Data::new, "auren_roads");
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            read(tag.m_128469_("roads"), d.roads);
            read(tag.m_128469_("joined"), d.joined);
            // 10: compound tags
            for (Tag t : tag.m_128437_("failed", 10)) {
                CompoundTag c = (CompoundTag) t;
                d.failedAt.put(c.m_128454_("at"), c.m_128454_("time"));
            }
            return d;
        }

        private static void read(CompoundTag tag, Map<String, Set<Long>> into) {
            for (String town : tag.m_128431_()) {
                Set<Long> cells = new HashSet<>();
                for (long k : tag.m_128467_(town)) {
                    cells.add(k);
                }
                into.put(town, cells);
            }
        }

        private static CompoundTag write(Map<String, Set<Long>> from) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<String, Set<Long>> e : from.entrySet()) {
                tag.m_128388_(e.getKey(), e.getValue().stream().mapToLong(Long::longValue).toArray());
            }
            return tag;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("roads", write(roads));
            tag.m_128365_("joined", write(joined));
            ListTag failed = new ListTag();
            for (Map.Entry<Long, Long> e : failedAt.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128356_("at", e.getKey());
                c.m_128356_("time", e.getValue());
                failed.add(c);
            }
            tag.m_128365_("failed", failed);
            return tag;
        }
    }
}
