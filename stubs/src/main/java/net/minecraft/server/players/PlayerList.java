/* Stand-in for Minecraft's PlayerList (1.20.1, SRG names): the players online and their operator levels. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Adds a logged-in player with its operator level (the host). */
    public void add(ServerPlayer player, int permissionLevel) {
        players.add(player);
        permissionLevels.put(player.m_20148_(), permissionLevel);
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** placeNewPlayer: the player joins with this connection. */
    public void m_11261_(net.minecraft.network.Connection connection, ServerPlayer player) {
        player.f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(connection, player);
        add(player, 0);
        player.m_284548_().addPlayer(player);
    }

    /** broadcastAll */
    public void m_11268_(net.minecraft.network.protocol.Packet<?> packet) { for (var p : players) p.f_8906_.m_9829_(packet); }

    /** remove */
    public void m_11286_(ServerPlayer player) {
        remove(player);
        player.m_284548_().removePlayer(player);
    }

    /** saveAll: player data lives with the player objects here. */
    public void m_11302_() {}

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** broadcastSystemMessage: to the console and every player. */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : new ArrayList<>(players)) p.m_5661_(message, overlay);
    }

    /** The player's operator level; 0 for one who is no operator. */
    public int permissionLevel(UUID id) { return permissionLevels.getOrDefault(id, 0); }

    /** Takes a player out (the host, at logout). */
    public void remove(ServerPlayer player) { players.remove(player); }

}
