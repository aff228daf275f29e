/*
 * Answers two land-ownership questions for the module: whether a position is claimed at all, and
 * whether one of the player's teams claims it. It asks the ftbchunks mod when that mod is loaded
 * and otherwise answers false. The nested Ftb class holds every reference to that mod's API, so
 * the loaded check in each public method keeps that class from being loaded when the mod is
 * absent.
 */
package xyz.fennerix.eard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * The single seam where the Eard reads land ownership.
 * FTB classes are only named inside the loaded-check: on an instance without
 * FTB Chunks, nothing here touches it.
 */
public final class Claims {
    private Claims() {}

    /** Is this position claimed by one of the player's own teams? */
    public static boolean ownLand(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (ModList.get().isLoaded("ftbchunks")) {
            try {
                return Ftb.member(player, level, pos);
            } catch (RuntimeException | LinkageError ignored) {
                // Any API mismatch counts as not owned.
            }
        }
        return false;
    }

    /** Is this position claimed by anyone? */
    public static boolean claimed(ServerLevel level, BlockPos pos) {
        if (ModList.get().isLoaded("ftbchunks")) {
            try {
                return Ftb.claimed(level, pos);
            } catch (RuntimeException | LinkageError ignored) {
                // Any API mismatch counts as unclaimed.
            }
        }
        return false;
    }

    /** FTB is only ever named inside here, and only behind the loaded-check above. */
    private static final class Ftb {
        static dev.ftb.mods.ftbchunks.api.ClaimedChunk chunk(ServerLevel level, BlockPos pos) {
            final var api = dev.ftb.mods.ftbchunks.api.FTBChunksAPI.api();
            // There is no chunk data until the claim manager is loaded, so both questions read
            // false until then.
            if (!api.isManagerLoaded()) return null;
            return api.getManager().getChunk(new dev.ftb.mods.ftblibrary.math.ChunkDimPos(level, pos));
        }

        static boolean member(ServerPlayer player, ServerLevel level, BlockPos pos) {
            final var c = chunk(level, pos);
            // Membership is checked by the player's UUID against the team data of the chunk's
            // claim.
            return c != null && c.getTeamData().isTeamMember(player.m_20148_());
        }

        static boolean claimed(ServerLevel level, BlockPos pos) {
            return chunk(level, pos) != null;
        }
    }
}
