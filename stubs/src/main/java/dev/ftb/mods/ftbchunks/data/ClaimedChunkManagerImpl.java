/* Stand-in for FTB Chunks' ClaimedChunkManagerImpl: the claims in memory, and the interaction check that the villagers mixin targets. */
package dev.ftb.mods.ftbchunks.data;

import java.util.HashMap;
import java.util.Map;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public final class ClaimedChunkManagerImpl implements ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> chunks = new HashMap<>();
    private final Map<Team, ChunkTeamData> teams = new HashMap<>();

    @Override
    public Map<ChunkDimPos, ClaimedChunk> chunks() {
        return this.chunks;
    }

    @Override
    public ChunkTeamData getOrCreateData(Team team) {
        return this.teams.computeIfAbsent(team, t -> ClaimedChunkManager.newData(this, t));
    }

    /** True when the position is claimed by a team the actor is not a member of. */
    public boolean shouldPreventInteraction(Entity actor, InteractionHand hand, BlockPos pos,
                                            Protection protection, Entity target) {
        ClaimedChunk chunk = getChunk(new ChunkDimPos(actor.m_9236_(), pos));
        return chunk != null && !chunk.getTeamData().isTeamMember(actor.m_20148_());
    }
}
