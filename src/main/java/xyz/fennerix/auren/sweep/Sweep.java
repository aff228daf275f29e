/*
 * Sweeps item stacks off the ground. run removes, in every level, each item entity that has lain
 * at least the given number of ticks and returns how many went; /auren admin sweep calls it with
 * 0, so everything on the ground goes. tick runs the timed sweep every intervalMinutes (only
 * stacks older than minAgeSeconds) and, every 100 ticks, holds each chunk to the itemsPerChunk
 * cap by removing its oldest stacks above it.
 */
package xyz.fennerix.auren.sweep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import xyz.fennerix.auren.AurenMod;

/** The ground sweep and the per-chunk cap on lying stacks. */
public final class Sweep {
    private Sweep() {}

    /** Removes every item stack on the ground that has lain at least {@code minAgeTicks}; returns the count. */
    public static int run(MinecraftServer server, int minAgeTicks) {
        int gone = 0;
        for (ServerLevel level : server.m_129785_()) {
            for (ItemEntity item : items(level)) {
                if (item.f_19797_ >= minAgeTicks) {
                    item.m_146870_();
                    gone++;
                }
            }
        }
        return gone;
    }

    /** Called at the end of every server tick. */
    public static void tick(MinecraftServer server) {
        int now = server.m_129921_();
        if (SweepConfig.ENABLED.get() && now > 0 && now % (SweepConfig.INTERVAL_MINUTES.get() * 1200) == 0) {
            int gone = run(server, SweepConfig.MIN_AGE_SECONDS.get() * 20);
            if (gone > 0) AurenMod.LOG.info("Auren: swept {} stack(s) off the ground", gone);
        }
        int cap = CapsConfig.ITEMS_PER_CHUNK.get();
        if (cap > 0 && now % 100 == 0) {
            for (ServerLevel level : server.m_129785_()) {
                cap(level, cap);
            }
        }
    }

    /** Removes the oldest stacks of each chunk above the cap. */
    private static void cap(ServerLevel level, int cap) {
        Map<Long, List<ItemEntity>> byChunk = new HashMap<>();
        for (ItemEntity item : items(level)) {
            long chunk = ((long) ((int) Math.floor(item.m_20185_()) >> 4) << 32)
                    | (((int) Math.floor(item.m_20189_()) >> 4) & 0xFFFFFFFFL);
            byChunk.computeIfAbsent(chunk, k -> new ArrayList<>()).add(item);
        }
        for (List<ItemEntity> chunk : byChunk.values()) {
            if (chunk.size() <= cap) continue;
            // Oldest first: the stacks that have lain longest go.
            chunk.sort(Comparator.comparingInt((ItemEntity e) -> e.f_19797_).reversed());
            for (ItemEntity item : chunk.subList(0, chunk.size() - cap)) {
                item.m_146870_();
            }
        }
    }

    /** The level's live item entities, copied so they can be removed while walking the list. */
    private static List<ItemEntity> items(ServerLevel level) {
        List<ItemEntity> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof ItemEntity item && e.m_6084_()) out.add(item);
        }
        return out;
    }
}
