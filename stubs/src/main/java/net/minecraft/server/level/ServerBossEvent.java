/* Stand-in for Minecraft's ServerBossEvent (1.20.1, SRG names): a boss bar shown to a set of players. */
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

    /** removePlayer */
    public void m_6539_(ServerPlayer player) { players.remove(player); }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) { if (!players.contains(player)) players.add(player); }

    /** removeAllPlayers */
    public void m_7706_() { players.clear(); }

    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() { return List.copyOf(players); }
}
