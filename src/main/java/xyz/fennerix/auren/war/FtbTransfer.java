/*
 * Applies one queued chunk transfer through the FTB Teams and FTB Chunks APIs and returns a text
 * note. The note decides what Battles reports back. A note starting "Waiting" makes Battles keep
 * the job for a later pass, and a note starting "Transferred" marks it done. Any other note marks
 * it as not done. Exceptions pass up to Battles, which turns them into a "FTB refused" note. The
 * job object must carry "to_team", "from_team", "dim", "cx" and "cz". Team values are UUID strings
 * and the dimension is a resource location.
 */
package xyz.fennerix.auren.war;

import com.google.gson.JsonObject;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * The ceding of chunks through the FTB Teams and FTB Chunks APIs. Every outcome comes back as a
 * note for the ledger.
 */
final class FtbTransfer {
    private FtbTransfer() {}

    /**
     * Carries one queued transfer out: the holding team's claim is released, then the winner claims
     * the chunk. Returns the note for the ledger; throws only on a fault.
     */
    static String transfer(MinecraftServer server, JsonObject job) throws Exception {
        // Both managers must be loaded before any lookup. This note starts with "Waiting" so the
        // caller retries later.
        if (!FTBTeamsAPI.api().isManagerLoaded() || !FTBChunksAPI.api().isManagerLoaded()) {
            return "Waiting for FTB to load.";
        }
        if (job.get("to_team").isJsonNull()) {
            return "The winning town has no FTB team.";
        }
        // A to_team value that is not a valid UUID makes UUID.fromString throw, and the caller
        // records that as a refusal.
        UUID winner = UUID.fromString(job.get("to_team").getAsString());
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(job.get("dim").getAsString()));
        ChunkDimPos pos = new ChunkDimPos(dim, job.get("cx").getAsInt(), job.get("cz").getAsInt());

        ClaimedChunkManager manager = FTBChunksAPI.api().getManager();
        Team to = FTBTeamsAPI.api().getManager().getTeamByID(winner).orElse(null);
        if (to == null) return "The winning town's FTB team is missing.";

        // Claims are made and released through a server command source at permission level 4.
        CommandSourceStack source = server.m_129893_().m_81325_(4).m_81324_();
        ClaimedChunk existing = manager.getChunk(pos);
        if (existing != null) {
            // A chunk the winner already holds counts as a finished transfer, so a repeated job
            // reports done.
            if (existing.getTeamData().getTeam().getId().equals(winner)) return "Transferred (already held).";
            // Only the holder we were told to take from.
            if (!job.get("from_team").isJsonNull()
                    && !existing.getTeamData().getTeam().getId().toString()
                        .equals(job.get("from_team").getAsString())) {
                return "A third team now holds that chunk.";
            }
            // The release must succeed before the claim is tried, so a chunk is never claimed over
            // another team's claim.
            if (!existing.getTeamData().unclaim(source, pos, false).isSuccess()) {
                return "FTB refused to release the chunk.";
            }
        }
        // An unclaimed chunk skips the release and is claimed straight away. The winner's chunk
        // data is created if the team has none yet.
        if (!manager.getOrCreateData(to).claim(source, pos, false).isSuccess()) {
            return "FTB refused the winner's claim.";
        }
        return "Transferred.";
    }
}
