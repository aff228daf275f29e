/* Stand-in for Minecraft's ClientPacketListener (1.20.1, SRG names): the client's connection to the server and the tab list. */
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    /** getPlayerInfo: an entry for any player the client sees. */
    public PlayerInfo m_104949_(UUID id) { return players.computeIfAbsent(id, PlayerInfo::new); }
}
