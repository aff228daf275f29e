/*
 * Spawns the wihts from a server tick hook. Every 200th call it takes one level and, for each
 * eligible player, rolls the configured percentage separately for every enabled creature whose
 * time-of-day and place conditions hold. Each kind has its own placement search (a hearth scan, a
 * water scan, random surface samples or a fairy ring), and all of them end in near() or put(),
 * which create the entity and add it. Haunts.round runs for every eligible player, and
 * Rules.clearSaid() runs once after the player loop.
 */
package xyz.fennerix.wiht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.auren.world.FolkCalendar;
import xyz.fennerix.wiht.entity.FairFolk;
import xyz.fennerix.wiht.entity.Hob;
import xyz.fennerix.wiht.entity.Wiht;
import xyz.fennerix.wiht.folk.Haunts;
import xyz.fennerix.wiht.folk.Rules;

// The wihts appear where they belong: the hob by a lit hearth at dusk, the wisp near
// water on winter nights, the black dog upon a road at night when its walker is alone,
// the kelpie in a river at dusk, the Fair Folk at a fairy ring after dark.
// SPAWN_CHANCE_PERCENT is rolled for each, per player, every 200 ticks.
public final class Spawner {
    private static int tick;

    private Spawner() {}

    public static void tick(MinecraftServer server) {
        // Pre-increment makes the first pass happen on the 200th call, not the first.
        if (++tick % 200 != 0) return;
        ServerLevel sl = server.m_129783_();
        int chance = WihtConfig.SPAWN_CHANCE_PERCENT.get();
        // A chance of zero or less skips everything, including Haunts.round and Rules.clearSaid().
        if (chance <= 0) return;
        // Reduces the level time to a 24000-tick day; dusk is the inclusive span 11500–13800 and
        // is worked out separately from Wiht.night.
        long t = sl.m_46468_() % 24000;
        boolean night = Wiht.night(sl);
        boolean dusk = t >= 11500 && t <= 13800;
        for (ServerPlayer p : sl.m_6907_()) {
            // Players for whom m_5833_ is true, or who stand on a warded position, get no rolls
            // and no haunts.
            if (p.m_5833_() || Wards.warded(sl, p.m_20183_())) continue;
            // Every creature rolls on its own, so one player can draw several kinds in the same
            // pass; the cheap conditions come before the roll, and each placement routine may
            // still decline after a successful roll.
            if (WihtConfig.on("hob") && dusk && roll(sl, chance)) hob(sl, p);
            if (WihtConfig.on("wisp") && night && winter(sl) && roll(sl, chance)) wisp(sl, p);
            if (WihtConfig.on("black_dog") && night && alone(sl, p)
                    && Roads.onRoad(sl, p.m_20183_()) && roll(sl, chance)) {
                near(sl, p, AurenWiht.BLACK_DOG.get(), 22, 1);
            }
            // The old-road test gets a slack of 2 blocks; the black dog above instead needs the
            // player to be alone and on an ordinary road.
            if (WihtConfig.on("barghest") && night && Roads.onOldRoad(sl, p.m_20183_(), 2)
                    && roll(sl, chance)) near(sl, p, AurenWiht.BARGHEST.get(), 24, 1);
            if (WihtConfig.on("kelpie") && dusk && roll(sl, chance)) kelpie(sl, p);
            if (WihtConfig.on("fair_folk") && night && roll(sl, chance)) fairFolk(sl, p);
            if (WihtConfig.on("selkie") && night && roll(sl, chance)) selkie(sl, p);
            Haunts.round(sl, p, chance);
        }
        // Runs once per pass, after every player has been handled.
        Rules.clearSaid();
    }

    static boolean roll(ServerLevel sl, int chance) {
        // Passes when a draw below 100 is less than chance, so 100 or more always passes and
        // chance 25 passes about one time in four.
        return sl.f_46441_.m_188503_(100) < chance;
    }

    // winter by the folk calendar
    static boolean winter(ServerLevel sl) {
        FolkCalendar.Day d = FolkCalendar.today(sl);
        // A null day is treated as not winter; otherwise the season text must contain "WINTER".
        return d != null && d.season().contains("WINTER");
    }

    static boolean alone(ServerLevel sl, ServerPlayer p) {
        // True when no other player for whom m_5833_ is false lies within 32 blocks of p's
        // bounding box.
        return sl.m_6443_(ServerPlayer.class,
            p.m_20191_().m_82400_(32), o -> o != p && !o.m_5833_()).isEmpty();
    }

    static int count(ServerLevel sl, EntityType<?> type, BlockPos at, int r) {
        // Counts every entity of the type in the box around at, grown by r on each side.
        return sl.m_142425_(type, new AABB(at).m_82400_(r), e -> true).size();
    }

    // A creature set down at a random bearing 'dist' blocks from the player, so long as
    // the 64 blocks around hold fewer than 'cap' of its kind.
    static <T extends PathfinderMob> T near(ServerLevel sl, ServerPlayer p, EntityType<T> type,
                                            int dist, int cap) {
        // With cap 1, a single creature of the kind within 64 blocks blocks another.
        if (count(sl, type, p.m_20183_(), 64) >= cap) return null;
        // The angle is uniform in [0, 2π); the offsets are truncated to int, so dist 22 at 45°
        // gives (15, 15), and the heightmap then supplies the y.
        double a = sl.f_46441_.m_188500_() * Math.PI * 2;
        BlockPos at = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            p.m_20183_().m_7918_((int) (Math.cos(a) * dist), 0, (int) (Math.sin(a) * dist)));
        return put(sl, type, at);
    }

    public static <T extends PathfinderMob> T put(ServerLevel sl, EntityType<T> type, BlockPos at) {
        // A null from the factory means nothing is added and the caller receives null.
        T e = type.m_20615_(sl);
        if (e == null) return null;
        // The entity is centred on the block's x and z, at the block's own y, with a random yaw
        // from 0 to 360 degrees.
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sl.f_46441_.m_188501_() * 360f, 0);
        sl.m_7967_(e);
        return e;
    }

    static boolean hearth(Level level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        ResourceLocation k = ForgeRegistries.BLOCKS.getKey(st.m_60734_());
        if (k == null || !WihtConfig.HEARTHS.get().contains(k.toString())) return false;
        // A listed block counts as lit either when it has no f_61443_ property at all or when that
        // property is true.
        return !st.m_61138_(BlockStateProperties.f_61443_) || st.m_61143_(BlockStateProperties.f_61443_);
    }

    static void hob(ServerLevel sl, ServerPlayer p) {
        // Scans a 25×7×25 box but acts only on the first hearth found: if a hob bound to it is
        // within 32 blocks nothing spawns, otherwise one is placed two blocks along +x and bound
        // to that hearth. Either way the search stops there.
        for (BlockPos b : BlockPos.m_121940_(p.m_20183_().m_7918_(-12, -3, -12),
                                             p.m_20183_().m_7918_(12, 3, 12))) {
            if (!hearth(sl, b)) continue;
            BlockPos h = b.m_7949_();
            if (!sl.m_6443_(Hob.class, new AABB(h).m_82400_(32), o -> h.equals(o.hearth)).isEmpty()) return;
            Hob hob = put(sl, AurenWiht.HOB.get(), h.m_7918_(2, 0, 0));
            if (hob != null) hob.hearth = h;
            return;
        }
    }

    static void wisp(ServerLevel sl, ServerPlayer p) {
        BlockPos at = p.m_20183_();
        // Standing in either listed biome counts as a bog; otherwise any block in a 33×7×33 box
        // with fluid f_76193_ is enough.
        boolean bog = sl.m_204166_(at).m_203565_(Biomes.f_48207_) || sl.m_204166_(at).m_203565_(Biomes.f_220595_);
        if (!bog) {
            for (BlockPos b : BlockPos.m_121940_(at.m_7918_(-16, -4, -16), at.m_7918_(16, 2, 16))) {
                if (sl.m_6425_(b).m_192917_(Fluids.f_76193_)) { bog = true; break; }
            }
        }
        // Allows up to three wisps within 64 blocks; near() then checks again with the same cap.
        if (!bog || count(sl, AurenWiht.WISP.get(), at, 64) >= 3) return;
        Wiht w = near(sl, p, AurenWiht.WISP.get(), 12, 3);
        // The wisp is lifted 1.5 blocks above the spot near() chose.
        if (w != null) w.m_6034_(w.m_20185_(), w.m_20186_() + 1.5, w.m_20189_());
    }

    static void kelpie(ServerLevel sl, ServerPlayer p) {
        // Only one kelpie may exist within 96 blocks; each of up to 24 samples takes a random
        // column within ±16 blocks on x and z.
        if (count(sl, AurenWiht.KELPIE.get(), p.m_20183_(), 96) > 0) return;
        for (int i = 0; i < 24; i++) {
            BlockPos c = sl.m_5452_(Heightmap.Types.WORLD_SURFACE,
                p.m_20183_().m_7918_(sl.f_46441_.m_188503_(33) - 16, 0, sl.f_46441_.m_188503_(33) - 16)).m_7495_();
            if (sl.m_204166_(c).m_203656_(BiomeTags.f_207605_) && sl.m_6425_(c).m_192917_(Fluids.f_76193_)) {
                // depth counts the consecutive water blocks starting at c, stopping at 4; it is at
                // least 1 because c was just checked.
                int depth = 0;
                while (depth < 4 && sl.m_6425_(c.m_6625_(depth)).m_192917_(Fluids.f_76193_)) depth++;
                // Only columns of depth 1 or 2 spawn, at the last water block counted
                // (c.m_6625_(depth - 1)); deeper columns are passed over and sampling goes on.
                if (depth <= 2) { put(sl, AurenWiht.KELPIE.get(), c.m_6625_(depth - 1)); return; }
            }
        }
    }

    // an open spot on solid ground, ringed three blocks out by mushrooms
    public static BlockPos fairyRing(ServerLevel sl, BlockPos around, int r) {
        // Positions are tried in the box iterator's order and the first match wins, which is not
        // necessarily the nearest one.
        for (BlockPos c : BlockPos.m_121940_(around.m_7918_(-r, -3, -r), around.m_7918_(r, 3, r))) {
            if (!sl.m_8055_(c).m_60795_() || !sl.m_8055_(c.m_7495_()).m_280296_()) continue;
            int n = 0;
            for (int i = 0; i < 16; i++) { // sixteen points on a circle of radius three
                // The sixteen angles are 22.5° apart, and after rounding they land on sixteen
                // distinct blocks, e.g. i=1 gives (3,1) and i=2 gives (2,2), so no block is
                // counted twice.
                double a = Math.PI * i / 8;
                BlockPos q = c.m_7918_((int) Math.round(Math.cos(a) * 3), 0, (int) Math.round(Math.sin(a) * 3));
                BlockState st = sl.m_8055_(q);
                if (st.m_60713_(Blocks.f_50073_) || st.m_60713_(Blocks.f_50072_)) n++;
            }
            // At least six of the sixteen ring blocks must be one of the two listed blocks.
            if (n >= 6) return c.m_7949_();
        }
        return null;
    }

    static void fairFolk(ServerLevel sl, ServerPlayer p) {
        // A ring marked among the places comes first; otherwise a natural one nearby.
        BlockPos ring = Places.fairyRingNear(p.m_20183_(), 24);
        // The natural search uses radius 12, half the radius of the marked-places search.
        if (ring == null) ring = fairyRing(sl, p.m_20183_(), 12);
        // A dancer already within 16 blocks of the ring blocks a new dance.
        if (ring == null || count(sl, AurenWiht.FAIR_FOLK.get(), ring, 16) > 0) return;
        dance(sl, ring);
    }

    public static void dance(ServerLevel sl, BlockPos ring) {
        for (int i = 0; i < 5; i++) {
            // The five dancers alternate sides, giving (2,-2), (-2,-1), (2,0), (-2,1), (2,2)
            // around the ring; each remembers the ring.
            FairFolk f = put(sl, AurenWiht.FAIR_FOLK.get(), ring.m_7918_(i % 2 == 0 ? 2 : -2, 0, i - 2));
            if (f != null) f.ring = ring;
        }
    }

    static void selkie(ServerLevel sl, ServerPlayer p) {
        // At most two selkies within 64 blocks; each of up to 24 samples is a random surface
        // column within ±24 blocks, and the first one in biome tag f_207604_ is used as it is.
        if (count(sl, AurenWiht.SELKIE.get(), p.m_20183_(), 64) >= 2) return;
        for (int i = 0; i < 24; i++) {
            BlockPos c = sl.m_5452_(Heightmap.Types.WORLD_SURFACE,
                p.m_20183_().m_7918_(sl.f_46441_.m_188503_(49) - 24, 0, sl.f_46441_.m_188503_(49) - 24));
            if (sl.m_204166_(c).m_203656_(BiomeTags.f_207604_)) { put(sl, AurenWiht.SELKIE.get(), c); return; }
        }
    }
}
