/* Stand-in for FTB Chunks' ChunkTeamData: one team's claims, made and released through its manager. */
package dev.ftb.mods.ftbchunks.api;

import java.util.UUID;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.ServerTeam;

import net.minecraft.commands.CommandSourceStack;

public final class ChunkTeamData {
    private final ClaimedChunkManager manager;
    private final Team team;

    ChunkTeamData(ClaimedChunkManager manager, Team team) {
        this.manager = manager;
        this.team = team;
    }

    /** Claims the chunk for this team unless another team holds it; with checkOnly, only asks. */
    public ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        ClaimedChunk held = this.manager.getChunk(pos);
        if (held != null && held.getTeamData() != this) return ClaimResult.refused("already claimed");
        if (!checkOnly && held == null) this.manager.chunks().put(pos, new ClaimedChunk(pos, this));
        return ClaimResult.ok();
    }

    public Team getTeam() {
        return this.team;
    }

    public boolean isTeamMember(UUID player) {
        return this.team instanceof ServerTeam server && server.getMembers().containsKey(player);
    }

    /** Releases the chunk if this team holds it; with checkOnly, only asks. */
    public ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        ClaimedChunk held = this.manager.getChunk(pos);
        if (held == null || held.getTeamData() != this) return ClaimResult.refused("not claimed by this team");
        if (!checkOnly) this.manager.chunks().remove(pos);
        return ClaimResult.ok();
    }
}
