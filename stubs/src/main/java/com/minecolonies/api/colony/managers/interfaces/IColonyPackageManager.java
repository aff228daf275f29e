/* Stand-in for MineColonies' IColonyPackageManager: the players a colony sends its state to. */
package com.minecolonies.api.colony.managers.interfaces;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public interface IColonyPackageManager {
    void addCloseSubscriber(ServerPlayer player);

    void addImportantColonyPlayer(ServerPlayer player);

    Set<ServerPlayer> getCloseSubscribers();

    Set<ServerPlayer> getImportantColonyPlayers();

    void removeCloseSubscriber(ServerPlayer player);
}
