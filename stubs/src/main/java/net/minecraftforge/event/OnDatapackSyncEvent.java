/* Stand-in for Forge's OnDatapackSyncEvent: data is sent to one joining player, or to all after a reload (no player). */
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final ServerPlayer player;
    private final PlayerList playerList;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public PlayerList getPlayerList() { return playerList; }
}
