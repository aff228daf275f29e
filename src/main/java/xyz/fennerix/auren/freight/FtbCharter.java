/*
 * Turns a backend charter job into an FTB team and chunk claims and returns a status line for the
 * backend. It waits until both FTB managers and the surveyed site are loaded, rechecks that the
 * site is land, then scans the surrounding chunks for foreign claims and protected land. A missing
 * team is created with the job's UUID, the proposed chunks are claimed in two passes, and the
 * founder is recorded as an officer in the team's extra data.
 */
package xyz.fennerix.auren.freight;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.FTBChunksProperties;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.data.ServerTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** FTB Teams and FTB Chunks calls that provision a charter's team and claims. */
final class FtbCharter {
    private static final String FOUNDER = "AurenCharterFounder";

    private FtbCharter() {}

    static String provision(MinecraftServer server, JsonObject job, UUID teamId)
            throws CommandSyntaxException {
        if (!FTBTeamsAPI.api().isManagerLoaded() || !FTBChunksAPI.api().isManagerLoaded()) {
            return "Waiting for FTB to load.";
        }

        ServerLevel level = server.m_129783_();
        int x = job.get("x").getAsInt();
        int z = job.get("z").getAsInt();
        // The height is only a placeholder for the loaded check and chunk corner positions; ground
        // recomputes the real surface.
        BlockPos nominal = new BlockPos(x, level.m_5736_(), z);
        if (!level.m_46805_(nominal)) {
            return "Waiting for a player to load the surveyed site.";
        }
        BlockPos ground = Charters.ground(level, nominal);
        if (!Charters.isLand(level, ground)) return "The site is now at sea.";

        ClaimedChunkManager claims = FTBChunksAPI.api().getManager();
        TeamManager teams = FTBTeamsAPI.api().getManager();
        List<ChunkDimPos> proposed = new ArrayList<>();
        // Scans a 25 by 25 chunk square around the site and fails if any chunk belongs to another
        // team; only the inner 5 by 5 is claimed. x >> 4 floors, so x=37 gives chunk 2 and x=-1
        // gives chunk -1.
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                ChunkDimPos chunk = new ChunkDimPos(level.m_46472_(), (x >> 4) + dx, (z >> 4) + dz);
                ClaimedChunk existing = claims.getChunk(chunk);
                if (existing != null && !existing.getTeamData().getTeam().getId().equals(teamId)) {
                    return "A different team now claims nearby land.";
                }
                if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2) {
                    BlockPos start = new BlockPos(chunk.x() << 4, nominal.m_123342_(), chunk.z() << 4);
                    // Each inner chunk's four corners must pass the same spawn and border test as
                    // the survey; chunks already owned by this team are checked but not claimed
                    // again.
                    for (int cornerX : new int[] {0, 15}) {
                        for (int cornerZ : new int[] {0, 15}) {
                            if (!Charters.unprotected(level, start.m_7918_(cornerX, 0, cornerZ))) {
                                return "The claim touches protected land.";
                            }
                        }
                    }
                    if (existing == null) proposed.add(chunk);
                }
            }
        }

        // Claims and team creation run with a server command source at permission level 4.
        CommandSourceStack source = server.m_129893_().m_81325_(4).m_81324_();
        Team found = teams.getTeamByID(teamId).orElse(null);
        if (found == null) {
            found = teams.createServerTeam(
                    source,
                    job.get("name").getAsString(),
                    "Auren town charter",
                    Color4I.rgb(job.get("colour").getAsInt()),
                    teamId);
        }
        if (!(found instanceof ServerTeam team)) return "This UUID belongs to another kind of team.";

        ChunkTeamData data = claims.getOrCreateData(team);
        // Every chunk must succeed with the third argument true before any pass with false runs;
        // only the false pass records chunks, so a later refusal unclaims exactly those made in
        // this call.
        for (ChunkDimPos chunk : proposed) {
            if (!data.claim(source, chunk, true).isSuccess()) {
                return "FTB refused part of the proposed claim.";
            }
        }
        List<ChunkDimPos> claimed = new ArrayList<>();
        for (ChunkDimPos chunk : proposed) {
            if (!data.claim(source, chunk, false).isSuccess()) {
                for (ChunkDimPos rollback : claimed) data.unclaim(source, rollback, false);
                return "FTB refused part of the claim. The job can retry.";
            }
            claimed.add(chunk);
        }

        UUID founder = UUID.fromString(job.get("founder").getAsString());
        CompoundTag stored = team.getExtraData();
        // Only one founder is tracked: a different stored founder is removed before the new one is
        // added as officer, and re-running the same job leaves the team unchanged.
        if (stored.m_128403_(FOUNDER) && !stored.m_128342_(FOUNDER).equals(founder)) {
            team.removeMember(stored.m_128342_(FOUNDER));
        }
        team.addMember(founder, TeamRank.OFFICER);
        stored.m_128362_(FOUNDER, founder);
        team.setProperty(FTBChunksProperties.CLAIM_VISIBILITY, PrivacyMode.PUBLIC);
        team.markDirty();
        return "Claims made. Waiting for the saved claim export.";
    }

}
