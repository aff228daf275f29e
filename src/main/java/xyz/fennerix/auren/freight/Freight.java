/*
 * Connects depot blocks beside Create train stations to the backend freight route. Players
 * register a depot to a town or pack a contract into a cargo crate by command while looking at a
 * depot, and unpack by using the depot with that crate in hand. Every action goes through call,
 * which checks for an adjacent station and an active character, allows one outstanding request per
 * player, posts the request and runs the success handler on the server thread. The PENDING set is
 * shared between the server thread and HTTP completion callbacks, hence its concurrent backing.
 */
package xyz.fennerix.auren.freight;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.wede.WedeRegistry;

/** Depots, Create trains, and the backend-owned town economy. */
public final class Freight {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final String SHIPMENT = "Shipment";
    private static final ResourceLocation STATION = new ResourceLocation("create", "track_station");
    /**
     * Holds the UUIDs of players with a freight request in flight; an entry is added before
     * posting and removed as soon as the request completes, whatever the outcome.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private Freight() {}

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ENABLED = builder.define("depots", false);
        SPEC = builder.build();
    }

    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher()
                .register(Commands.m_82127_("townhaul")
                        .requires(source -> ENABLED.get())
                        .then(Commands.m_82127_("register")
                                .then(Commands.m_82129_("town", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            ServerPlayer player =
                                                    context.getSource().m_81375_();
                                            BlockPos pos = target(player);
                                            if (pos != null)
                                                call(
                                                        player,
                                                        pos,
                                                        Map.of(
                                                                "action",
                                                                "register",
                                                                "town",
                                                                StringArgumentType.getString(context, "town")),
                                                        result -> say(player, "Depot registered."));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("pack")
                                .then(Commands.m_82129_("contract", LongArgumentType.longArg(1))
                                        .executes(context -> {
                                            ServerPlayer player =
                                                    context.getSource().m_81375_();
                                            BlockPos pos = target(player);
                                            if (pos != null)
                                                call(
                                                        player,
                                                        pos,
                                                        Map.of(
                                                                "action",
                                                                "pack",
                                                                "contract",
                                                                Long.toString(LongArgumentType.getLong(context, "contract"))),
                                                        result -> giveCrate(player, result));
                                            return 1;
                                        }))));
    }

    /** Depot block; using it with a cargo crate unpacks the shipment. */
    public static final class Depot extends Block {
        public Depot(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6227_(
                BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
            // With the feature off the block acts as if unhandled; on the client it reports
            // success and leaves the real work to the server.
            if (!ENABLED.get()) return InteractionResult.PASS;
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;

            ItemStack held = player.m_21120_(hand);
            // A crate counts only if its tag holds a Shipment UUID; any other held item falls
            // through to the hint message below.
            if (held.m_150930_(WedeRegistry.CARGO_CRATE.get())
                    && held.m_41783_() != null
                    && held.m_41783_().m_128403_(SHIPMENT)) {
                UUID shipment = held.m_41783_().m_128342_(SHIPMENT);
                call(
                        serverPlayer,
                        position,
                        Map.of("action", "unpack", "shipment", shipment.toString()),
                        result -> {
                            // The held stack is read again on completion and shrunk only if it
                            // still carries the same shipment UUID, so a crate swapped out of the
                            // hand while waiting is not consumed in its place.
                            ItemStack current = player.m_21120_(hand);
                            if (current.m_150930_(WedeRegistry.CARGO_CRATE.get())
                                    && current.m_41783_() != null
                                    && current.m_41783_().m_128403_(SHIPMENT)
                                    && current.m_41783_().m_128342_(SHIPMENT).equals(shipment)) {
                                current.m_41774_(1);
                            }
                            // The reply's status chooses the message; any value other than
                            // delivered or salvaged is shown as an empty crate.
                            String status = result.get("status").getAsString();
                            say(
                                    serverPlayer,
                                    switch (status) {
                                        case "delivered" -> "The freight is in the town store.";
                                        case "salvaged" -> "The lost crate has been redeemed.";
                                        default -> "The crate is empty.";
                                    });
                        });
                // The interaction is consumed before the backend answers, so the use does not pass
                // on to other handlers.
                return InteractionResult.CONSUME;
            }

            say(serverPlayer, "Bring a cargo crate here, or look at the depot and use /townhaul pack.");
            return InteractionResult.CONSUME;
        }
    }

    private static BlockPos target(ServerPlayer player) {
        // Ray-casts up to 5 blocks and accepts only a hit on a depot block; otherwise the player
        // is told and null tells the caller to stop.
        if (player.m_19907_(5.0, 1.0F, false) instanceof BlockHitResult hit
                && player.m_284548_().m_8055_(hit.m_82425_())
                        .m_60713_(WedeRegistry.DEPOT.get())) {
            return hit.m_82425_();
        }
        say(player, "Look at a depot within reach.");
        return null;
    }

    private static void giveCrate(ServerPlayer player, JsonObject result) {
        UUID shipment = UUID.fromString(result.get("shipment").getAsString());
        ItemStack crate = new ItemStack(WedeRegistry.CARGO_CRATE.get());
        crate.m_41784_().m_128362_(SHIPMENT, shipment);
        // When the inventory cannot take the crate it is dropped at the player instead, so a
        // packed shipment is never lost for lack of space.
        if (!player.m_150109_().m_36054_(crate)) player.m_36176_(crate, false);
        say(player, "The crate is ready. Carry it to the receiving depot.");
    }

    private static void call(
            ServerPlayer player,
            BlockPos position,
            Map<String, String> operation,
            Consumer<JsonObject> success) {
        ServerLevel level = player.m_284548_();
        boolean nearStation = false;
        // Checks the six neighbouring positions, skipping unloaded ones, for the Create track
        // station block by registry name; one match is enough.
        for (Direction direction : Direction.values()) {
            BlockPos candidate = position.m_121945_(direction);
            if (level.m_46805_(candidate)
                    && STATION.equals(ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(candidate).m_60734_()))) {
                nearStation = true;
                break;
            }
        }
        if (!nearStation) {
            say(player, "A depot needs a train station beside it.");
            return;
        }
        UUID playerId = player.m_20148_();
        Optional<String> character = AurenServer.activeCharacterId(playerId);
        if (character.isEmpty()) {
            say(player, "Choose a character first.");
            return;
        }
        // add returns false when the player is already in PENDING, which limits each player to one
        // outstanding request across all depots.
        if (!PENDING.add(playerId)) {
            say(player, "The depot is still checking your last request.");
            return;
        }

        MinecraftServer server = level.m_7654_();
        // The operation map is copied into a mutable map, so the identity, dimension and depot
        // coordinates can be added alongside the action fields.
        Map<String, Object> body = new HashMap<>(operation);
        body.put("mc", playerId.toString());
        body.put("character", character.get());
        body.put("dim", level.m_46472_().m_135782_().toString());
        body.put("x", position.m_123341_());
        body.put("y", position.m_123342_());
        body.put("z", position.m_123343_());
        // Only unpacking lists escorts: other players in the same level whose active characters
        // are within 16 blocks of the depot's centre, because the distance call returns a squared
        // value compared against 256. A player 10 blocks away gives 100 and is included.
        if ("unpack".equals(operation.get("action"))) {
            List<String> escorts = new ArrayList<>();
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (other == player || other.m_9236_() != level) continue;
                if (other.m_20275_(position.m_123341_() + 0.5D, position.m_123342_() + 0.5D, position.m_123343_() + 0.5D)
                        > 256.0D) continue;
                AurenServer.activeCharacterId(other.m_20148_()).ifPresent(escorts::add);
            }
            if (!escorts.isEmpty()) body.put("escorts", escorts);
        }
        AurenHttp.post("/api/mc/freight", body).whenComplete((response, failure) -> {
            // PENDING is cleared on the HTTP completion thread before switching threads, so the
            // next request is allowed even if the server-thread task is delayed.
            PENDING.remove(playerId);
            AurenServer.onServerThread(server, () -> {
                // The result is dropped if the player logged out, reconnected as a new object or
                // switched character, so no crate or message reaches the wrong session.
                if (server.m_6846_().m_11259_(playerId) != player
                        || !character.equals(AurenServer.activeCharacterId(playerId))) {
                    return;
                }
                if (response instanceof ApiResult.Ok<JsonObject> ok) {
                    success.accept(ok.body());
                } else if (response instanceof ApiResult.Refused<JsonObject> refused
                        && refused.reason() != null) {
                    say(player, refused.reason());
                } else {
                    say(player, "The depot could not reach the town books. Try again.");
                }
            });
        });
    }

    private static void say(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message));
    }

}
