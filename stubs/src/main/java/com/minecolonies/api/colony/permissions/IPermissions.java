/* Stand-in for MineColonies' IPermissions: a colony's owner, its players and their ranks. */
package com.minecolonies.api.colony.permissions;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public interface IPermissions {
    boolean addPlayer(UUID id, String name, Rank rank);

    UUID getOwner();

    String getOwnerName();

    Rank getRank(Player player);

    Rank getRankFriend();

    Rank getRankNeutral();

    Rank getRankOfficer();

    Rank getRankOwner();

    boolean setOwner(Player player);
}
