/*
 * Links gaming-table blocks and dealer-tagged entities to the register's gaming endpoint, which
 * answers with a link to the table's games. The block's use handler, the entity-interact handler
 * and the /gaming register command all end in open. open checks for an active character, posts the
 * table's dimension and coordinates, and then, on the server thread, turns the reply into a
 * clickable chat link or a refusal line. PENDING is shared by all three paths, so a player has at
 * most one request in flight. Every path is gated by the gamingTables flag, which defaults to
 * false.
 */
package xyz.fennerix.auren.gaming;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * Gaming tables — the dice games of an Auren inn. Wagers, odds and all
 * maths live on the register; the mod hands the player a link to the
 * table's games.
 *
 * Interaction:
 *  - Right-click a gaming table with the main hand → the register is asked
 *    about the table (/api/mc/gaming) and a link to the table's games and
 *    odds is handed back.
 *  - An Easy NPC can be assigned as a table's dealer; guests right-clicking
 *    the dealer get the same link. The dealer binding is a single entity tag
 *    written by a command; every interaction rechecks that the player is
 *    near the tagged position and that it is still a loaded gaming table.
 *  - /gaming register → registers the looked-at table as a gaming venue.
 *
 * Config: auren-gaming.toml, off by default.
 */
public final class GamingTables {

    public static final String FILE = "auren-gaming.toml";
    /**
     * SPEC and ENABLED are built together in the static block below, and ENABLED.get() is read on
     * every command use, block click and entity interaction rather than cached.
     */
    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The only key; while it stays false the block returns PASS, the dealer handler returns
        // early and the /gaming tree is hidden by its requires predicate.
        ENABLED = b.define("gamingTables", false);
        SPEC = b.build();
    }

    /** NBT key holding the position of the dealer's table. */
    private static final String DEALER_TABLE = "AurenGamingTable";

    /**
     * Players with a request to the register in flight; further clicks are
     * ignored until it completes.
     */
    private static final java.util.Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private GamingTables() {}

    /**
     * Builds /gaming with two subcommands. The root's requires hides the whole tree while the flag
     * is off, and dealer additionally needs permission level 2.
     */
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("gaming")
                .requires(source -> ENABLED.get())
                // register the gaming table you're looking at as an inn venue
                .then(Commands.m_82127_("register").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The look is traced five blocks out; only a block hit whose state is a gaming
                    // table proceeds, so air, an entity or any other block gives the reach message
                    // instead.
                    var here = player.m_19907_(5, 1, false);
                    if (here instanceof net.minecraft.world.phys.BlockHitResult hit
                            && player.m_284548_().m_8055_(hit.m_82425_())
                                    .m_60713_(WedeRegistry.GAMING_TABLE.get())) {
                        // register=true is sent in the request body and makes a successful reply
                        // also print the registration confirmation.
                        open(player, hit.m_82425_(), true);
                    } else {
                        player.m_213846_(Component.m_237113_("Look at a gaming table within reach."));
                    }
                    // Returns 1 on the miss branch too, so the command counts as run either way.
                    return 1;
                }))
                // assign an Easy NPC as a table's dealer — the whole binding is
                // one tag on the entity; reassigning just overwrites it
                .then(Commands.m_82127_("dealer").requires(cs -> cs.m_6761_(2))
                        .then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("table", BlockPosArgument.m_118239_()).executes(ctx -> {
                            Entity npc = EntityArgument.m_91452_(ctx, "npc");
                            BlockPos table = BlockPosArgument.m_118242_(ctx, "table");
                            var eid = ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_());
                            // A missing registry key, a namespace other than easy_npc, a different
                            // level from the command source, distance from the table of eight or
                            // more, or a block that is no longer a gaming table all refuse. For
                            // example, an NPC at x=100 with the table at x=105 on the same row
                            // passes, but one with the table at x=110 does not.
                            if (eid == null || !eid.m_135827_().equals("easy_npc")
                                    || npc.m_9236_() != ctx.getSource().m_81372_()
                                    || !npc.m_20183_().m_123314_(table, 8)
                                    || !npc.m_9236_().m_8055_(table).m_60713_(WedeRegistry.GAMING_TABLE.get())) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "Choose an Easy NPC within eight blocks of a gaming table."));
                                return 0;
                            }
                            // The table position is packed into one long and decoded the same way
                            // in isDealer and dealer; writing again simply replaces any earlier
                            // table.
                            npc.getPersistentData().m_128356_(DEALER_TABLE, table.m_121878_());
                            // The true flag also reports the assignment to other operators, not
                            // just the sender.
                            ctx.getSource().m_288197_(() -> Component.m_237113_("The dealer is assigned to this table."), true);
                            return 1;
                        }))))
        );
    }

    /**
     * Whether {@code entity} carries a dealer tag and still stands within
     * eight blocks of a loaded gaming-table block at the tagged position —
     * the tag alone is never trusted.
     */
    public static boolean isDealer(Entity entity) {
        // An untagged entity is never a dealer, with no position decoded.
        if (!entity.getPersistentData().m_128441_(DEALER_TABLE)) {
            return false;
        }
        // The entity must still be near its table, and the load check comes before the block read,
        // so the block state is only read from a loaded position.
        BlockPos table = BlockPos.m_122022_(entity.getPersistentData().m_128454_(DEALER_TABLE));
        return entity.m_20183_().m_123314_(table, 8)
                && entity.m_9236_().m_46805_(table)
                && entity.m_9236_().m_8055_(table).m_60713_(WedeRegistry.GAMING_TABLE.get());
    }

    /**
     * Ignores off-hand clicks, non-server players and untagged targets, leaving those events
     * entirely untouched.
     */
    public static void dealer(PlayerInteractEvent.EntityInteract event) {
        if (!ENABLED.get() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget().getPersistentData().m_128441_(DEALER_TABLE))) {
            return;
        }
        // The tagged table must be near the player, loaded, and still a gaming table.
        BlockPos table = BlockPos.m_122022_(event.getTarget().getPersistentData().m_128454_(DEALER_TABLE));
        // Distance here is measured from the player, not the dealer, so the player must stand
        // within eight blocks of the tagged table whatever the dealer's own position.
        if (!player.m_20183_().m_123314_(table, 8)
                || !player.m_284548_().m_46805_(table)
                || !player.m_284548_().m_8055_(table).m_60713_(WedeRegistry.GAMING_TABLE.get())) {
            return;
        }
        // The event is cancelled with SUCCESS only after open is dispatched, so the entity's own
        // interaction does not also run; every earlier return leaves the NPC's normal behaviour in
        // place.
        open(player, table, false);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Ask the register for the table's odds; the reply is a link, not a bet. */
    private static void open(ServerPlayer player, BlockPos table, boolean register) {
        // Shared by all entry points; the register flag only changes the confirmation line, not
        // the link.
        UUID mc = player.m_20148_();
        Optional<String> character = AurenServer.activeCharacterId(mc);
        // With no active character nothing is sent and PENDING is not touched.
        if (character.isEmpty()) {
            player.m_213846_(Component.m_237113_("Choose a character first."));
            return;
        }
        // add returns false while a request is out, so a second click is dropped without a message
        // until whenComplete removes the id.
        if (!PENDING.add(mc)) {
            return;
        }
        // Captured before the call because the completion runs off the server thread and must hop
        // back onto it.
        var server = player.m_284548_().m_7654_();
        AurenHttp.<JsonObject>post("/api/mc/gaming", Map.of(
                "mc", mc.toString(), "character", character.get(),
                "dim", player.m_284548_().m_46472_().m_135782_().toString(),
                "x", table.m_123341_(), "y", table.m_123342_(), "z", table.m_123343_(),
                "register", register)).whenComplete((result, ex) -> {
            // Removed first, off-thread, so a player who has left or switched character is still
            // freed for the next click.
            PENDING.remove(mc);
            AurenServer.onServerThread(server, () -> {
                // A reconnect yields a different ServerPlayer object and a character switch
                // changes the id, and either one drops the stale reply silently.
                if (server.m_6846_().m_11259_(mc) != player
                        || !character.equals(AurenServer.activeCharacterId(mc))) {
                    return;
                }
                // An Ok body without a venue field falls to the else branch and gets the generic
                // line, not the refused reason.
                if (result instanceof ApiResult.Ok<JsonObject> ok && ok.body().has("venue")) {
                    if (register) {
                        player.m_213846_(Component.m_237113_("The inn’s gaming table is registered."));
                    }
                    // The venue id comes off the wire — shape-check before it goes
                    // into the URL sent back in chat.
                    String venue = ok.body().get("venue").getAsString();
                    // One to nineteen digits fits a long; any other shape ends here without a
                    // link, though the registration line may already have been sent.
                    if (!venue.matches("[0-9]{1,19}")) {
                        return;
                    }
                    String url = AurenConfig.apiBaseUrl() + "/record/stakes/dice?venue=" + venue;
                    player.m_213846_(Component.m_237113_("Open the table’s games and odds")
                            .m_130938_(style -> style.m_131162_(true)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))));
                } else {
                    // Only a Refused result with a non-null reason shows its own text; failures,
                    // Ok replies without a venue and null reasons all get the fixed line.
                    String reason = result instanceof ApiResult.Refused<JsonObject> r && r.reason() != null
                            ? r.reason() : "The table could not reach the town books.";
                    player.m_213846_(Component.m_237113_(reason));
                }
            });
        });
    }

    /**
     * The felt and the rail. A main-hand click opens the table's games and
     * odds.
     */
    public static final class Table extends Block {
        /**
         * The block itself holds no state; all behaviour is in the use handler.
         */
        public Table(BlockBehaviour.Properties props) { super(props); }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                       Player player, InteractionHand hand, BlockHitResult hit) {
            // PASS lets any other use behaviour proceed as if the block were ordinary.
            if (!ENABLED.get()) {
                return InteractionResult.PASS;
            }
            if (hand != InteractionHand.MAIN_HAND) {
                // The off-hand's click on the same block must not open the table twice.
                return InteractionResult.CONSUME;
            }
            // The client reports SUCCESS without sending anything; only the server side calls
            // open.
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer sp) {
                open(sp, pos, false);
            }
            // CONSUME on the server also covers the case where the player is not a ServerPlayer.
            return InteractionResult.CONSUME;
        }
    }
}
