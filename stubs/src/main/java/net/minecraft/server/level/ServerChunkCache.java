/* Stand-in for Minecraft's ServerChunkCache (1.20.1, SRG names): every chunk of the stand-in is loaded; region tickets are only kept. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** One region ticket: its type, chunk, radius and key. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object key) {}

    /** The tickets asked for, oldest first. */
    public final List<Ticket> tickets = new ArrayList<>();

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.add(new Ticket(type, pos, radius, key));
    }
}
