/*
 * Tracks the building blocks of a rented parcel so that removing them produces fines. `survey`
 * scans a fully loaded box into a `Survey` with one bit per building block and a hash of the
 * result. `record` reports the hash and the block count to the town. `broken` clears a block's bit
 * and queues one fine per block, and `flush` sends queued fines in batches, removing them only
 * after an Ok answer. `QUEUE` is guarded by its own lock, and `WARNED` limits the chat warning to
 * once a minute per player.
 */
package xyz.fennerix.auren.land;

import net.minecraft.core.BlockPos;

/**
 * Damage to rented land: while a parcel is rented the mod keeps one bit per
 * building block of its footprint, clears bits as those blocks are broken, and
 * queues {block, x, y, z} fines that are sent to the town in batches.
 */
final class Damage {
    private Damage() {
    }

    /**
     * One rented parcel's footprint: a box over the parcel's region, one bit per
     * block. The bit is cleared when the block is broken (the fine), so breaking
     * the same place again fines nothing.
     */
    record Survey(int x1, int y1, int z1, int dx, int dy, int dz, java.util.BitSet built, String[] hash) {

        int index(BlockPos p) {
            // Offsets are relative to the box's low corner; anything outside the box gives -1.
            int x = p.m_123341_() - x1, y = p.m_123342_() - y1, z = p.m_123343_() - z1;
            if (x < 0 || y < 0 || z < 0 || x >= dx || y >= dy || z >= dz) {
                return -1;
            }
            // Index runs x fastest, then z, then y. With dx=10 and dz=5, offset (3,2,1) gives
            // (2*5+1)*10+3 = 113.
            return (y * dz + z) * dx + x;
        }

        /** Disk form: the box, the bit set and the hash. */
        net.minecraft.nbt.CompoundTag save() {
            var tag = new net.minecraft.nbt.CompoundTag();
            tag.m_128385_("box", new int[]{x1, y1, z1, dx, dy, dz});
            // `toLongArray` drops trailing zero words, and `BitSet.valueOf` in `load` restores the
            // same set bits.
            tag.m_128388_("built", built.toLongArray());
            tag.m_128359_("hash", hash[0]);
            return tag;
        }

        static Survey load(net.minecraft.nbt.CompoundTag tag) {
            var b = tag.m_128465_("box");
            return new Survey(b[0], b[1], b[2], b[3], b[4], b[5],
                    java.util.BitSet.valueOf(tag.m_128467_("built")),
                    new String[]{tag.m_128461_("hash")});
        }
    }

    /**
     * Pending fines, shared with `flush`; every access goes through `synchronized (QUEUE)`.
     */
    private static final java.util.List<java.util.Map<String, Object>> QUEUE = new java.util.ArrayList<>();
    /**
     * Nano-time of the last warning per player, used only by `broken`.
     */
    private static final java.util.Map<java.util.UUID, Long> WARNED = new java.util.HashMap<>();

    /**
     * What counts as the building: not air, no fluid, not replaceable, and in
     * none of the excluded tags or blocks.
     */
    static boolean building(net.minecraft.world.level.block.state.BlockState state) {
        // Air, anything holding a fluid and replaceable blocks are never part of the building;
        // nine block tags and three specific blocks are excluded as well.
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_247087_()) {
            return false;
        }
        return !state.m_204336_(net.minecraft.tags.BlockTags.f_144274_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13029_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13061_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_144279_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13073_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13041_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13104_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13047_)
                && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_49994_)
                && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50129_)
                && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50752_);
    }

    /** Scan the parcel's box for building blocks. */
    static Survey survey(net.minecraft.server.level.ServerLevel level,
                         int x1, int x2, int z1, int z2, int floor, int ceiling) {
        // a half-loaded footprint would miss walls and fine them later as empty
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) {
                // One unloaded chunk column makes the whole survey return null instead of a
                // partial result.
                if (!level.m_7232_(cx, cz)) {
                    return null;
                }
            }
        }
        // The box sizes are inclusive, for example x1=0 and x2=15 give dx=16; the hash starts
        // empty and is set once the bits are filled.
        var s = new Survey(x1, floor, z1, x2 - x1 + 1, ceiling - floor + 1, z2 - z1 + 1,
                new java.util.BitSet(), new String[]{""});
        var p = new BlockPos.MutableBlockPos();
        for (int y = floor; y <= ceiling; y++) {
            for (int z = z1; z <= z2; z++) {
                for (int x = x1; x <= x2; x++) {
                    p.m_122178_(x, y, z);
                    if (building(level.m_8055_(p))) {
                        s.built.set(s.index(p));
                    }
                }
            }
        }
        s.hash[0] = hash(level, s);
        return s;
    }

    /** Hash of the surveyed footprint: every building block and where it is. */
    static String hash(net.minecraft.server.level.ServerLevel level, Survey s) {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            var p = new BlockPos.MutableBlockPos();
            // set bits only, in index order: air is never enumerated block by block
            for (int i = s.built.nextSetBit(0); i >= 0; i = s.built.nextSetBit(i + 1)) {
                int x = i % s.dx, z = (i / s.dx) % s.dz, y = i / (s.dx * s.dz);
                p.m_122178_(s.x1 + x, s.y1 + y, s.z1 + z);
                digest.update((p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_() + "="
                        + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(
                        level.m_8055_(p).m_60734_()) + ";").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return java.util.HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /** Register the footprint with the town; runs done once the town answers. */
    static void record(String tenancy, Survey survey, Runnable done) {
        xyz.fennerix.auren.net.AurenHttp.post("/api/mc/land", java.util.Map.of(
                "action", "footprint", "tenancy", tenancy, "hash", survey.hash[0],
                "blocks", survey.built.cardinality()))
                .thenAccept(result -> {
                    // `done` runs only on an Ok answer with a body; on any other answer it never
                    // runs and nothing is retried.
                    if (result instanceof xyz.fennerix.auren.net.ApiResult.Ok<com.google.gson.JsonObject> ok
                            && ok.body() != null) {
                        // The town returns the hash it keeps. A mismatch is only logged, and
                        // `done` still runs.
                        if (!survey.hash[0].equals(ok.body().get("hash").getAsString())) {
                            xyz.fennerix.auren.AurenMod.LOG.warn(
                                    "Auren land: tenancy {} was surveyed before with a different hash; "
                                            + "the books keep the first", tenancy);
                        }
                        done.run();
                    }
                });
    }

    /** Building block count: -1 if the box is not fully loaded. */
    static int count(net.minecraft.server.level.ServerLevel level,
                     int x1, int x2, int z1, int z2, int floor, int ceiling) {
        var s = survey(level, x1, x2, z1, z2, floor, ceiling);
        return s == null ? -1 : s.built().cardinality();
    }

    /** Count one broken block: the bit clears, the fine is queued. */
    static void broken(net.minecraft.server.level.ServerPlayer player, String tenancy,
                       Survey survey, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        int i = survey.index(pos);
        // Outside the box, or a bit already cleared: no fine, so breaking the same spot twice is
        // fined once.
        if (i < 0 || !survey.built.get(i)) {
            return;
        }
        survey.built.clear(i);
        java.util.Map<String, Object> fine = new java.util.HashMap<>();
        // A random token per fine keeps each map distinct, so `removeAll` in `flush` removes
        // exactly the fines that were sent.
        fine.put("token", java.util.UUID.randomUUID().toString());
        fine.put("tenancy", tenancy);
        fine.put("x", pos.m_123341_());
        fine.put("y", pos.m_123342_());
        fine.put("z", pos.m_123343_());
        fine.put("block", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        synchronized (QUEUE) {
            QUEUE.add(fine);
        }
        long now = System.nanoTime();
        var last = WARNED.get(player.m_20148_());
        // Warns at most once per 60 seconds per player; the fine is queued either way.
        if (last == null || now - last > 60_000_000_000L) {
            WARNED.put(player.m_20148_(), now);
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "This is rented land: the town fines you for each block of its building you remove."));
        }
    }

    /** Send up to 256 queued fines. */
    static void flush(net.minecraft.server.MinecraftServer server) {
        java.util.List<java.util.Map<String, Object>> batch;
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) {
                return;
            }
            // Copies the oldest 256 fines at most; fines queued while the request is open are not
            // in the batch and stay queued.
            batch = new java.util.ArrayList<>(QUEUE.subList(0, Math.min(256, QUEUE.size())));
        }
        xyz.fennerix.auren.net.AurenHttp.post("/api/mc/land",
                java.util.Map.of("action", "damage", "damage", batch))
                .thenAccept(result -> {
                    if (result instanceof xyz.fennerix.auren.net.ApiResult.Ok) {
                        synchronized (QUEUE) {
                            // Removed only after an Ok answer, so a failed batch is sent again by
                            // a later flush.
                            QUEUE.removeAll(batch);
                        }
                    } else {
                        // the batch stays queued for the next flush
                        xyz.fennerix.auren.AurenMod.LOG.warn(
                                "Auren land: {} damage fine(s) not recorded yet ({}); will resend",
                                batch.size(), result);
                    }
                });
    }
}
