/* Stand-in for FTB Teams' TeamManager: the teams by id, and server teams made on request. */
package dev.ftb.mods.ftbteams.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.data.ServerTeam;

import net.minecraft.commands.CommandSourceStack;

public final class TeamManager {
    private final Map<UUID, Team> teams = new LinkedHashMap<>();

    public ServerTeam createServerTeam(CommandSourceStack source, String name, String description,
                                       Color4I colour, UUID id) {
        // This stub ignores the command source and only stores the team; unlike FTB Teams, nothing
        // is saved or synced.
        ServerTeam team = new ServerTeam(id, name, description, colour);
        this.teams.put(id, team);
        return team;
    }

    public Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(this.teams.get(id));
    }
}
