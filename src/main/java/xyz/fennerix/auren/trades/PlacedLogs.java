/*
 * Keeps a per-level set of positions where players placed logs, saved in the level's data under
 * NAME as one long array. TradeXp adds positions when logs are placed and removes them when logs
 * break.
 */
package xyz.fennerix.auren.trades;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent set of player-placed log blocks (packed longs). */
final class PlacedLogs extends SavedData {
    private static final String NAME = "auren_placed_logs";

    private final LongOpenHashSet placed = new LongOpenHashSet();

    static PlacedLogs get(ServerLevel level) {
        // Passes load as the reader, the no-argument constructor as the factory and NAME as the
        // key, so every caller shares one instance per level.
        return level.m_8895_().m_164861_(PlacedLogs::load, PlacedLogs::new, NAME);
    }

    private static PlacedLogs load(CompoundTag tag) {
        PlacedLogs p = new PlacedLogs();
        // The "Placed" key must match the one written in m_7176_. Duplicate longs in the array
        // collapse into one set entry.
        for (long l : tag.m_128467_("Placed")) p.placed.add(l);
        return p;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Placed", new LongArrayTag(placed.toLongArray()));
        return tag;
    }

    boolean isPlaced(BlockPos pos) {
        return placed.contains(pos.m_121878_());
    }

    void add(BlockPos pos) {
        // m_77762_ runs only when the position was not already recorded, so repeated adds leave
        // the data untouched.
        if (placed.add(pos.m_121878_())) m_77762_();
    }

    /**
     * The return value tells onBreak whether the broken log had been placed by a player.
     */
    boolean remove(BlockPos pos) {
        boolean was = placed.remove(pos.m_121878_());
        if (was) m_77762_();
        return was;
    }
}
