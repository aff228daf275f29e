/*
 * Empties the containers in a region into the town's stock through a two-step exchange with the
 * town's land API. `containers` finds container positions inside a box. `move` then works on each
 * container in turn: it snapshots what counts, posts a prepare request carrying a random token
 * and, on an Ok answer, checks that nothing has changed. It then empties the counted slots,
 * records the token in the block entity's persistent data, forces the chunk to disk and posts a
 * settle. `IN_FLIGHT` holds the tokens whose exchange this server is still running, so that
 * `recover`, which settles moves the town reports as open, leaves them alone.
 */
package xyz.fennerix.auren.land;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.StringTag;

/**
 * Moves the things in a region's containers to the stock, token-first: the town
 * prepares the move, the container is emptied and its chunk saved, then the move
 * is settled. Recovery settles moves left open by a crash. to_market moves only
 * plain things, town_clear takes everything.
 */
final class Belongings {
    private Belongings() {
    }

    /**
     * Key in a block entity's persistent data under which the tokens of completed moves are kept;
     * `recover` reads this list to decide whether a move really happened.
     */
    private static final String MOVED = "auren:moved";
    /**
     * Cap per call: only the first 64 positions, in list order, are handled, and the rest are
     * ignored until another call.
     */
    private static final int MAX_CONTAINERS = 64;

    /**
     * Tokens with a prepare or settle request outstanding from this server. It is a concurrent set
     * because HTTP completion callbacks and the server thread both touch it.
     */
    private static final java.util.Set<String> IN_FLIGHT = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * What a container move is allowed to take: everything (town_clear), or only
     * plain things (to_market).
     */
    private static boolean counts(net.minecraft.world.item.ItemStack stack, String kind) {
        // Empty stacks never count, so empty slots are skipped both in snapshots and when
        // emptying.
        if (stack.m_41619_()) {
            return false;
        }
        // `town_clear` takes any non-empty stack; every other kind needs both checks to be false,
        // which the class comment calls plain things.
        return kind.equals("town_clear") || (!stack.m_41782_() && !stack.m_41768_());
    }

    private static java.util.Map<String, Integer> snapshot(net.minecraft.world.Container container, String kind) {
        // Keyed by item registry id with counts summed: slots of 32 and 16 of the same item give
        // one entry of 48. The map is compared with a second snapshot, and `Map.equals` ignores
        // order.
        java.util.Map<String, Integer> items = new java.util.LinkedHashMap<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            var stack = container.m_8020_(i);
            if (!counts(stack, kind)) {
                continue;
            }
            // `String.valueOf` turns a missing registry key into the text "null" instead of
            // failing.
            items.merge(String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getKey(stack.m_41720_())), stack.m_41613_(), Integer::sum);
        }
        return items;
    }

    /**
     * Every container inside the region's box, floor and ceiling included.
     */
    static java.util.List<BlockPos> containers(net.minecraft.server.level.ServerLevel level,
                                               int x1, int x2, int z1, int z2, int floor, int ceiling) {
        // Walks every chunk the box touches: for example, x1 = -3 and x2 = 20 give chunk columns
        // -1 through 1. Only block entities in those chunks are examined, and each is then
        // filtered by exact position.
        var found = new java.util.ArrayList<BlockPos>();
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) {
                var chunk = level.m_6325_(cx, cz);
                for (var be : chunk.m_62954_().values()) {
                    var p = be.m_58899_();
                    if (be instanceof net.minecraft.world.Container
                            && p.m_123341_() >= x1 && p.m_123341_() <= x2
                            && p.m_123343_() >= z1 && p.m_123343_() <= z2
                            && p.m_123342_() >= floor && p.m_123342_() <= ceiling) {
                        found.add(p.m_7949_());
                    }
                }
            }
        }
        return found;
    }

    /** The chunk save is the container's: the token and the emptied stash must
     *  hit disk together for crash recovery to mean anything. */
    private static void durable(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Saves the chunk holding `pos` and then flushes pending writes, so the emptied slots and
        // the new token reach disk in one chunk save.
        var chunk = level.m_46745_(pos);
        level.m_7726_().f_8325_.m_140258_(chunk);
        level.m_7726_().f_8325_.m_63514_();
    }

    /** Move the region's containers. */
    static void move(net.minecraft.server.level.ServerPlayer player, String property, String kind,
                     java.util.List<BlockPos> containers) {
        var level = player.m_284548_();
        var dim = level.m_46472_().m_135782_().toString();
        // `character` can be null; `body` is a `HashMap` because `Map.of` rejects null values.
        var character = xyz.fennerix.auren.AurenServer.activeCharacterId(player.m_20148_()).orElse(null);
        // The staff flag is true only for `town_clear` by a player who passes the level-2
        // permission check.
        boolean staff = kind.equals("town_clear") && player.m_20310_(2);
        // at most MAX_CONTAINERS containers per move
        var work = containers.size() > MAX_CONTAINERS ? containers.subList(0, MAX_CONTAINERS) : containers;

        // Shared with every callback of this call: `left` counts prepares still unanswered, and
        // the other two tally the summary.
        final var left = new java.util.concurrent.atomic.AtomicInteger(0);
        final var moved = new java.util.concurrent.atomic.AtomicInteger(0);
        final var refused = new java.util.concurrent.atomic.AtomicInteger(0);
        // One-slot array so the lambdas can write to it; when several refusals carry a reason, the
        // last one to arrive is the one shown.
        final var reason = new String[]{null};

        for (BlockPos pos : work) {
            // Positions that no longer hold a container are skipped and count neither as moved nor
            // as refused.
            if (!(level.m_7702_(pos) instanceof net.minecraft.world.Container container)) {
                continue;
            }
            var items = snapshot(container, kind);
            // A container with nothing that counts sends no request and is not counted in `left`.
            if (items.isEmpty()) {
                continue;
            }
            var token = java.util.UUID.randomUUID().toString();
            // The token is registered before the request goes out, so a concurrent `recover` skips
            // it.
            IN_FLIGHT.add(token);
            left.incrementAndGet();
            java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
            items.forEach((item, count) -> list.add(java.util.Map.of("item", item, "count", count)));
            var body = new java.util.HashMap<String, Object>();
            body.put("action", "belongings_prepare");
            body.put("mc", player.m_20148_().toString());
            body.put("character", character);
            body.put("staff", staff);
            body.put("property", property);
            body.put("token", token);
            body.put("kind", kind);
            body.put("dim", dim);
            body.put("x", pos.m_123341_());
            body.put("y", pos.m_123342_());
            body.put("z", pos.m_123343_());
            body.put("items", list);

            // The answer is handed to the server thread before any world state is read or changed.
            xyz.fennerix.auren.net.AurenHttp.post("/api/mc/land", body).thenAccept(result -> {
                xyz.fennerix.auren.AurenServer.onServerThread(level.m_7654_(), () -> {
                    try {
                        // A non-Ok answer drops the token and counts a refusal; the container is
                        // not touched.
                        if (!(result instanceof xyz.fennerix.auren.net.ApiResult.Ok)) {
                            IN_FLIGHT.remove(token);
                            refused.incrementAndGet();
                            if (result instanceof xyz.fennerix.auren.net.ApiResult.Refused<?> no
                                    && no.reason() != null) {
                                reason[0] = no.reason();
                            }
                            return;
                        }
                        // the container must be untouched since the snapshot
                        var current = level.m_7702_(pos);
                        // Any change since the snapshot, such as a player taking 5 of 48 planks,
                        // makes the maps differ. The move is then settled as not moved, and the
                        // container is left as it is.
                        if (!(current instanceof net.minecraft.world.Container now)
                                || !snapshot(now, kind).equals(items)) {
                            settle(level.m_7654_(), token, false);
                            refused.incrementAndGet();
                            return;
                        }
                        // the move is prepared: empty the matching things
                        for (int s = 0; s < now.m_6643_(); s++) {
                            if (counts(now.m_8020_(s), kind)) {
                                now.m_6836_(s, net.minecraft.world.item.ItemStack.f_41583_);
                            }
                        }
                        var be = (net.minecraft.world.level.block.entity.BlockEntity) now;
                        var data = be.getPersistentData();
                        // 8: a list of string tags
                        var moves = data.m_128437_(MOVED, 8);
                        moves.add(StringTag.m_129297_(token));
                        while (moves.size() > 32) {
                            moves.remove(0);
                        }
                        data.m_128365_(MOVED, moves);
                        // Marks the block entity changed so the chunk save includes the new token.
                        be.m_6596_();
                        // crash recovery scans for this token, so it must survive
                        // a kill -- force the chunk write now
                        durable(level, pos);
                        // A move counts as moved before the settle answer; the settle outcome
                        // never changes the summary.
                        moved.incrementAndGet();
                        settle(level.m_7654_(), token, true);
                    } finally {
                        // the count must close however the work path exits, or
                        // the summary for the whole batch would be lost
                        if (left.decrementAndGet() == 0 && !player.m_9232_()) {
                            String what = kind.equals("to_market")
                                    ? "sent to your Market chest" : "cleared into the town's stock";
                            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                                    moved.get() + " container(s) " + what
                                            + (refused.get() > 0
                                            ? "; " + refused.get() + " left as they were"
                                            + (reason[0] != null ? " (" + reason[0] + ")" : "") : "")
                                            + "."));
                        }
                    }
                });
            });
        }
        // Zero here means no prepare request was sent at all, so the player gets an explanation
        // instead of a summary.
        if (left.get() == 0) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    kind.equals("to_market")
                            ? "Nothing here can be sent: only plain things travel to the Market chest."
                            + " Take named or enchanted things by hand."
                            : "Nothing is left here to clear."));
        }
    }

    /**
     * Posts the outcome for a token. The token leaves `IN_FLIGHT` whatever the answer is; a failed
     * settle is only logged, and the move stays open at the town for `recover`.
     */
    private static void settle(net.minecraft.server.MinecraftServer server, String token, boolean moved) {
        xyz.fennerix.auren.net.AurenHttp.post("/api/mc/land",
                java.util.Map.of("action", "belongings_settle", "token", token, "moved", moved))
                .thenAccept(result -> {
                    // an unsettled move is left to recovery
                    if (result instanceof xyz.fennerix.auren.net.ApiResult.Ok) {
                        IN_FLIGHT.remove(token);
                        return;
                    }
                    IN_FLIGHT.remove(token);
                    xyz.fennerix.auren.AurenMod.LOG.warn(
                            "Auren land: belongings move {} not settled yet ({}); recovery will settle it",
                            token, result);
                });
    }

    /**
     * Crash recovery: ask the store what is still prepared and older than a
     * handshake away, find the stash, and settle by what is actually there.
     */
    static void recover(net.minecraft.server.MinecraftServer server) {
        xyz.fennerix.auren.net.AurenHttp
                .post("/api/mc/land", java.util.Map.of("action", "belongings_open"))
                .thenAccept(result -> {
                    xyz.fennerix.auren.AurenServer.onServerThread(server, () -> {
                        // A failed request or a body without "moves" ends recovery for this call;
                        // nothing is retried here.
                        if (!(result instanceof xyz.fennerix.auren.net.ApiResult.Ok<com.google.gson.JsonObject> ok)
                                || ok.body() == null || !ok.body().has("moves")) {
                            return;
                        }
                        for (var element : ok.body().getAsJsonArray("moves")) {
                            var move = element.getAsJsonObject();
                            String token = move.get("token").getAsString();
                            // Skips tokens this server is still handling and moves whose reported
                            // age is under 120.
                            if (IN_FLIGHT.contains(token) || move.get("age").getAsInt() < 120) {
                                continue; // a live handshake owns it
                            }
                            // Resolves the dimension id sent at prepare time; if no level matches
                            // it, the move is skipped and stays open.
                            var level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                                    net.minecraft.core.registries.Registries.f_256858_,
                                    new net.minecraft.resources.ResourceLocation(move.get("dim").getAsString())));
                            if (level == null) {
                                continue;
                            }
                            var pos = new net.minecraft.core.BlockPos(
                                    move.get("x").getAsInt(), move.get("y").getAsInt(), move.get("z").getAsInt());
                            // load the stash's chunk so its tokens can be read
                            level.m_46745_(pos);
                            var be = level.m_7702_(pos);
                            // The move counts as done only if its token is in the container's
                            // list; a missing block entity means not moved.
                            boolean done = be != null && be.getPersistentData()
                                    .m_128437_(MOVED, 8).stream()
                                    .anyMatch(tag -> tag.m_7916_().equals(token));
                            xyz.fennerix.auren.AurenMod.LOG.info(
                                    "Auren land: recovering belongings move {} at {}: {}",
                                    token, pos.m_123344_(), done ? "moved" : "not moved");
                            // Marked in flight so that an overlapping recovery run skips it until
                            // the settle answer arrives.
                            IN_FLIGHT.add(token);
                            settle(server, token, done);
                        }
                    });
                });
    }
}
