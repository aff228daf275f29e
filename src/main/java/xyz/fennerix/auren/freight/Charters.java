/*
 * Lets a player survey their standing spot as a possible charter site, and on a timer pulls
 * charter jobs from the backend and carries them out in FTB Chunks. The survey command measures
 * the surface, biome and land eligibility, posts them to the charters route and relays the reply.
 * tick asks the same route for one job at a time, passes it to FtbCharter.provision and posts the
 * resulting status back as an observed action. The polling flag is shared between tick, its async
 * callback and reset.
 */
package xyz.fennerix.auren.freight;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/** Player charter claims over FTB Chunks. */
public final class Charters {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final String ROUTE = "/api/mc/charters";
    /**
     * True while a job request is in flight, so tick never starts a second one; it is cleared only
     * in the completion callback on the server thread or by reset.
     */
    private static boolean polling;

    private Charters() {}

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ENABLED = builder.define("surveysAndClaims", false);
        SPEC = builder.build();
    }

    public static void commands(RegisterCommandsEvent event) {
        // The requires check hides the whole command while the config flag is off; survey returns
        // 1 at once because its outcome arrives later by chat.
        event.getDispatcher()
                .register(Commands.m_82127_("towncharter")
                        .requires(source -> ENABLED.get())
                        .then(Commands.m_82127_("survey").executes(context -> {
                            survey(context.getSource().m_81375_());
                            return 1;
                        })));
    }

    private static void survey(ServerPlayer player) {
        Optional<String> character = AurenServer.activeCharacterId(player.m_20148_());
        if (character.isEmpty()) {
            player.m_213846_(Component.m_237113_("Choose a character before surveying."));
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();
        // Only loaded overworld positions are surveyed, so the heightmap and biome lookups below
        // never touch unloaded chunks or other dimensions.
        if (level.m_46472_() != Level.f_46428_ || !level.m_46805_(origin)) {
            player.m_213846_(Component.m_237113_("Survey a loaded place in the overworld."));
            return;
        }

        BlockPos ground = ground(level, origin);
        String biome = level.m_204166_(ground)
                .m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElse("minecraft:plains");
        // land is true only when the surface block passes isLand and lies outside spawn
        // protection; x and z come from the player's own position, not from the surface block.
        Map<String, Object> body = Map.of(
                "action",
                "survey",
                "mc",
                player.m_20148_().toString(),
                "character",
                character.get(),
                "x",
                origin.m_123341_(),
                "z",
                origin.m_123343_(),
                "biome",
                biome,
                "land",
                isLand(level, ground) && unprotected(level, ground));
        // The reply arrives off the server thread, so messaging hops back onto it. An Ok body with
        // a non-null reason shows that reason, a Refused with a reason shows it, and anything else
        // keeps the unreachable message.
        AurenHttp.post(ROUTE, body).thenAccept(result -> AurenServer.onServerThread(level.m_7654_(), () -> {
            String message = "The survey could not reach the charter office.";
            if (result instanceof ApiResult.Ok<JsonObject> ok) {
                JsonElement reason = ok.body().get("reason");
                message = reason == null || reason.isJsonNull()
                        ? "Survey recorded. Return to the founding page."
                        : reason.getAsString();
            } else if (result instanceof ApiResult.Refused<JsonObject> refused && refused.reason() != null) {
                message = refused.reason();
            }
            player.m_213846_(Component.m_237113_(message));
        }));
    }

    static BlockPos ground(ServerLevel level, BlockPos near) {
        // The heightmap yields the first open position above the surface, so stepping one block
        // down gives the surface block itself.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near).m_7495_();
    }

    static boolean isLand(ServerLevel level, BlockPos ground) {
        return !level.m_204166_(ground).m_203656_(BiomeTags.f_207603_)
                && !level.m_6425_(ground).m_205070_(FluidTags.f_13131_);
    }

    static boolean unprotected(ServerLevel level, BlockPos position) {
        BlockPos spawn = level.m_220360_();
        int radius = level.m_7654_().m_6396_();
        // Spawn protection uses the larger axis distance: with spawn at 0,0 and radius 16,
        // position 10,20 gives max(10,20)=20 > 16 and counts as unprotected, while 10,16 does not.
        // A radius of zero or less skips the spawn test.
        return level.m_6857_().m_61937_(position)
                && (radius <= 0
                        || Math.max(
                                        Math.abs(position.m_123341_() - spawn.m_123341_()),
                                        Math.abs(position.m_123343_() - spawn.m_123343_()))
                                > radius);
    }

    public static void tick(MinecraftServer server) {
        // Polls at most once every 600 ticks, only with both FTB mods loaded and no request
        // outstanding.
        if (!ENABLED.get()
                || polling
                || (server.m_129921_() % 600) != 0
                || !ModList.get().isLoaded("ftbchunks")
                || !ModList.get().isLoaded("ftbteams")) {
            return;
        }
        polling = true;
        AurenHttp.post(ROUTE, Map.of("action", "job")).whenComplete((result, error) -> AurenServer.onServerThread(server, () -> {
            polling = false;
            // A failed or refused poll, or the feature being switched off meanwhile, ends quietly;
            // the next eligible tick retries.
            if (!ENABLED.get() || !(result instanceof ApiResult.Ok<JsonObject> ok)) {
                return;
            }
            JsonElement nullable = ok.body().get("job");
            if (nullable == null || !nullable.isJsonObject()) return;
            JsonObject job = nullable.getAsJsonObject();
            String id = job.get("id").getAsString();
            String team = job.get("team").getAsString();
            String status;
            // Any exception or linkage error from the FTB calls becomes a status string, so the
            // backend always hears back about the job.
            try {
                status = FtbCharter.provision(server, job, UUID.fromString(team));
            } catch (Exception | LinkageError failure) {
                AurenMod.LOG.warn("Could not provision charter {}", id, failure);
                status = "The game could not provision this claim.";
            }
            AurenHttp.post(
                    ROUTE,
                    Map.of("action", "observed", "id", id, "team", team, "status", status));
        }));
    }

    public static void reset() {
        polling = false;
    }

}
