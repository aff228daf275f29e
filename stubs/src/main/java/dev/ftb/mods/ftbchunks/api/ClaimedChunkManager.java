/* Stand-in for FTB Chunks' ClaimedChunkManager: the claimed chunks and each team's claim data. */
package dev.ftb.mods.ftbchunks.api;

import java.util.Map;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

public interface ClaimedChunkManager {
    /** Every claim by position (the manager's own store). */
    Map<ChunkDimPos, ClaimedChunk> chunks();

    /** The claim at the position, or null. */
    default ClaimedChunk getChunk(ChunkDimPos pos) {
        return chunks().get(pos);
    }

    ChunkTeamData getOrCreateData(Team team);

    /** Made here so that ChunkTeamData's constructor stays package-private. */
    static ChunkTeamData newData(ClaimedChunkManager manager, Team team) {
        return new ChunkTeamData(manager, team);
    }
}
