/* Stand-in for MineColonies' Permissions: a colony's owner (id and shown name) and each player's rank. */
package com.minecolonies.core.colony.permissions;

import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.core.colony.Colony;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class Permissions implements IPermissions {
    public static final Rank FRIEND = new Rank(2, "Friend");
    public static final Rank NEUTRAL = new Rank(4, "Neutral");
    public static final Rank OFFICER = new Rank(1, "Officer");
    public static final Rank OWNER = new Rank(0, "Owner");
    private final Colony colony;
    private UUID owner;
    private String ownerName = "";
    public final Map<UUID, Rank> players = new LinkedHashMap<>();

    public Permissions(Colony colony) { this.colony = colony; }

    public boolean addPlayer(UUID id, String name, Rank rank) {
        players.put(id, rank);
        return true;
    }

    public UUID getOwner() { return owner; }

    public String getOwnerName() { return ownerName; }

    public Rank getRank(Player player) { return players.getOrDefault(player.m_20148_(), NEUTRAL); }

    public Rank getRankFriend() { return FRIEND; }

    public Rank getRankNeutral() { return NEUTRAL; }

    public Rank getRankOfficer() { return OFFICER; }

    public Rank getRankOwner() { return OWNER; }

    public boolean setOwner(Player player) {
        if (owner != null) players.remove(owner);
        owner = player.m_20148_();
        ownerName = player.m_36316_().getName();
        players.put(owner, OWNER);
        return true;
    }
}
