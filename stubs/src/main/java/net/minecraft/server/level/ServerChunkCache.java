/* Stand-in for Minecraft's ServerChunkCache (1.20.1, SRG names): every chunk of the stand-in is loaded; region tickets are only kept. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** chunkMap */
    public final ChunkMap f_8325_ = new ChunkMap();
    /** One region ticket: its type, chunk, radius and key. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object key) {}

    private final ServerLevel level;
    /** The tickets asked for, oldest first. */
    public final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** getChunkNow: every chunk of the stand-in is there. */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int x, int z) { return new net.minecraft.world.level.chunk.LevelChunk(level, new ChunkPos(x, z)); }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.add(new Ticket(type, pos, radius, key));
    }
}
