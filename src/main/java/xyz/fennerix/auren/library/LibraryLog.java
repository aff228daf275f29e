/*
 * Records, per player UUID and volume id, the last UTC epoch day a copy was given, and saves this
 * as world data under NAME. Library.copy() reads the day with last() and records it with mark().
 * load() and the save method turn the nested map into a "players" compound keyed by UUID string,
 * with one long per volume id.
 */
package xyz.fennerix.auren.library;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The day each player last received a copy of each volume.
 *
 * <p>World data (one {@code auren_library} save file), keyed by player UUID.</p>
 */
public final class LibraryLog extends SavedData
{
    public static final String NAME = "auren_library";

    /** player uuid → volume id → last day (UTC epoch) a copy was handed out. */
    private final Map<UUID, Map<String, Long>> last = new HashMap<>();

    public static LibraryLog get(MinecraftServer server)
    {
        // Returns the stored instance registered under NAME, or builds one with load or the
        // constructor, so every caller shares the same log.
        return server.m_129783_().m_8895_().m_164861_(LibraryLog::load, LibraryLog::new, NAME);
    }

    private static LibraryLog load(CompoundTag tag)
    {
        LibraryLog log = new LibraryLog();
        CompoundTag players = tag.m_128469_("players");
        for (String key : players.m_128431_())
        {
            UUID id;
            try
            {
                // Keys that do not parse as a UUID are skipped instead of failing the whole load.
                id = UUID.fromString(key);
            }
            catch (IllegalArgumentException e)
            {
                continue;
            }
            CompoundTag books = players.m_128469_(key);
            Map<String, Long> m = new HashMap<>();
            for (String b : books.m_128431_())
            {
                m.put(b, books.m_128454_(b));
            }
            log.last.put(id, m);
        }
        return log;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        CompoundTag players = new CompoundTag();
        last.forEach((id, books) -> {
            CompoundTag t = new CompoundTag();
            // Each volume id becomes a long entry in the player's compound, mirroring what load()
            // reads back.
            books.forEach(t::m_128356_);
            players.m_128365_(id.toString(), t);
        });
        tag.m_128365_("players", players);
        return tag;
    }

    public long last(UUID player, String volume)
    {
        // Long.MIN_VALUE for an unseen player or volume makes any real day compare greater, so a
        // first copy is never refused.
        return last.getOrDefault(player, Map.of()).getOrDefault(volume, Long.MIN_VALUE);
    }

    public void mark(UUID player, String volume, long day)
    {
        // Creates the player's map on first use; marking the same volume again overwrites the
        // stored day.
        last.computeIfAbsent(player, k -> new HashMap<>()).put(volume, day);
        m_77762_();
    }
}
