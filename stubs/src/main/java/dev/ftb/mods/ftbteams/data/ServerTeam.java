/* Stand-in for FTB Teams' ServerTeam: a server-made team with members, properties and extra data. */
package dev.ftb.mods.ftbteams.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import net.minecraft.nbt.CompoundTag;

public final class ServerTeam implements Team {
    public final Color4I colour;
    public final String description;
    public boolean dirty;
    private final CompoundTag extraData = new CompoundTag();
    private final UUID id;
    private final Map<UUID, TeamRank> members = new LinkedHashMap<>();
    public final String name;
    private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

    public ServerTeam(UUID id, String name, String description, Color4I colour) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.colour = colour;
    }

    public void addMember(UUID player, TeamRank rank) {
        this.members.put(player, rank);
        markDirty();
    }

    public CompoundTag getExtraData() {
        return this.extraData;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public Map<UUID, TeamRank> getMembers() {
        return this.members;
    }

    /**
     * This only sets a flag. In FTB Teams, marking a team dirty also gets it saved with the world,
     * and this stub does not do that.
     */
    public void markDirty() {
        this.dirty = true;
    }

    public void removeMember(UUID player) {
        this.members.remove(player);
        markDirty();
    }

    public <T> void setProperty(TeamProperty<T> property, T value) {
        this.properties.put(property, value);
        markDirty();
    }
}
