/* Stand-in for FTB Chunks' ClaimedChunk: one claimed chunk and the team data that holds it. */
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public final class ClaimedChunk {
    private final ChunkDimPos pos;
    private final ChunkTeamData teamData;

    ClaimedChunk(ChunkDimPos pos, ChunkTeamData teamData) {
        this.pos = pos;
        this.teamData = teamData;
    }

    public ChunkTeamData getTeamData() {
        return this.teamData;
    }
}
