/* Stand-in for Minecraft's ServerBossEvent (1.20.1, SRG names): a boss bar shown to a set of players; in a client run the client's own player sees it on its HUD. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    /** Whether a player is the client's own in a client run (packets to it reach this JVM's client). */
    private static boolean client(ServerPlayer player) {
        return player.m_20148_().equals(net.minecraftforge.network.simple.SimpleChannel.clientPlayer);
    }

    /** setProgress: the players shown the bar see it move. */
    @Override
    public void m_142711_(float value) {
        super.m_142711_(value);
        if (players.stream().anyMatch(ServerBossEvent::client)) host.Client.bossBar(this, true);
    }

    /** setName: the players shown the bar see the new name. */
    @Override
    public void m_6456_(Component value) {
        super.m_6456_(value);
        if (players.stream().anyMatch(ServerBossEvent::client)) host.Client.bossBar(this, true);
    }

    /** removePlayer */
    public void m_6539_(ServerPlayer player) {
        players.remove(player);
        if (client(player)) host.Client.bossBar(this, false);
    }

    /** addPlayer: the client's own player is shown the bar on its HUD. */
    public void m_6543_(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        if (client(player)) host.Client.bossBar(this, true);
    }

    /** removeAllPlayers */
    public void m_7706_() {
        players.clear();
        host.Client.bossBar(this, false);
    }

    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() { return List.copyOf(players); }
}
