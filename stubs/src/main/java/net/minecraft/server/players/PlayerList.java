/* Stand-in for Minecraft's PlayerList (1.20.1, SRG names): the players online and their operator levels; each player's data saved under the world's playerdata/ and read back at the next login. */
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

    /** load: the player's data saved at their last logout, read onto them; null for a first login. */
    public net.minecraft.nbt.CompoundTag m_11224_(ServerPlayer player) {
        java.io.File file = playerFile(player).toFile();
        if (!file.isFile()) return null;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.m_128937_(file);
            player.m_20258_(tag);
            return tag;
        } catch (java.io.IOException e) {
            host.Host.LOG.warn("Failed to load player data for {}", player.m_36316_().getName(), e);
            return null;
        }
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

    /** remove: the player's data saved, then off the list and out of their level. */
    public void m_11286_(ServerPlayer player) {
        m_6765_(player);
        remove(player);
        player.m_284548_().removePlayer(player);
    }

    /** saveAll */
    public void m_11302_() { for (ServerPlayer p : players) m_6765_(p); }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** broadcastSystemMessage: to the console and every player. */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : new ArrayList<>(players)) p.m_5661_(message, overlay);
    }

    /** save: the player's data to world/playerdata/<uuid>.dat, written beside and moved into place. */
    protected void m_6765_(ServerPlayer player) {
        java.nio.file.Path file = playerFile(player);
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Path tmp = java.nio.file.Files.createTempFile(file.getParent(), player.m_20149_() + "-", ".dat");
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(tmp)) {
                net.minecraft.nbt.NbtIo.m_128947_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), out);
            }
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            host.Host.LOG.warn("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
    }

    /** The player's operator level; 0 for one who is no operator. */
    public int permissionLevel(UUID id) { return permissionLevels.getOrDefault(id, 0); }

    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.worldFolder().resolve("playerdata").resolve(player.m_20149_() + ".dat");
    }

    /** Takes a player out (the host, at logout). */
    public void remove(ServerPlayer player) { players.remove(player); }

}
