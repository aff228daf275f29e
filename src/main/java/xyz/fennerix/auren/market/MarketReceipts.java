/*
 * Keeps a player's unsettled market receipts, each a token with a list of ids, as a list of
 * compounds under RECEIPTS inside the PERSISTED compound of the player's persistent data. add
 * appends a receipt, and held reads them all back as ApiModels.MarketReceipt values. reconcile
 * sends that snapshot to the web app and, on a good answer, forget drops the tokens the answer
 * names as settled. onLogin starts a reconcile with nothing to run afterwards.
 */
package xyz.fennerix.auren.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * Unsettled market receipts, kept in the player's persisted data until the web app settles them.
 */
public final class MarketReceipts {

    private MarketReceipts() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String RECEIPTS = "auren:market_receipts";

    /**
     * Players with a reconcile in flight. Set.add returns false for a uuid already present, so an
     * overlapping reconcile for the same player returns at once, without running its follow-up,
     * until the first request completes.
     */
    private static final Set<UUID> RECONCILING = ConcurrentHashMap.newKeySet();

    /**
     * Each receipt compound yields its "token" string and, in stored order, the strings of its
     * "ids" list.
     */
    static List<ApiModels.MarketReceipt> held(ServerPlayer player) {
        List<ApiModels.MarketReceipt> out = new ArrayList<>();
        // NBT list types: 10 holds compounds, 8 holds strings
        ListTag list = player.getPersistentData().m_128469_(PERSISTED).m_128437_(RECEIPTS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag r = list.m_128728_(i);
            List<String> ids = new ArrayList<>();
            ListTag idList = r.m_128437_("ids", 8);
            for (int j = 0; j < idList.size(); j++) ids.add(idList.m_128778_(j));
            out.add(new ApiModels.MarketReceipt(r.m_128461_("token"), ids));
        }
        return out;
    }

    static void add(ServerPlayer player, UUID token, List<String> ids) {
        CompoundTag forge = player.getPersistentData();
        CompoundTag persisted = forge.m_128469_(PERSISTED);
        ListTag list = persisted.m_128437_(RECEIPTS, 10);
        CompoundTag r = new CompoundTag();
        r.m_128359_("token", token.toString());
        ListTag idList = new ListTag();
        for (String id : ids) idList.add(StringTag.m_129297_(id));
        r.m_128365_("ids", idList);
        list.add(r);
        // The list and then the compound are written back under their keys, so the appended
        // receipt ends up stored in the player's persistent data.
        persisted.m_128365_(RECEIPTS, list);
        forge.m_128365_(PERSISTED, persisted);
    }

    static void persist(ServerPlayer player) {
        player.f_8924_.m_6846_().m_11302_();
    }

    /**
     * Rebuilds the list, keeping only receipts whose token string is not in tokens; a token named
     * twice or matching nothing is harmless.
     */
    private static void forget(ServerPlayer player, List<String> tokens) {
        CompoundTag forge = player.getPersistentData();
        CompoundTag persisted = forge.m_128469_(PERSISTED);
        ListTag list = persisted.m_128437_(RECEIPTS, 10);
        ListTag kept = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            if (!tokens.contains(list.m_128728_(i).m_128461_("token"))) kept.add(list.m_128728_(i));
        }
        if (kept.isEmpty()) persisted.m_128473_(RECEIPTS);
        else persisted.m_128365_(RECEIPTS, kept);
        forge.m_128365_(PERSISTED, persisted);
    }

    static void reconcile(ServerPlayer player, Runnable then) {
        if (!MarketConfig.ENABLED.get()) return;
        UUID uuid = player.m_20148_();
        if (!RECONCILING.add(uuid)) return;
        List<ApiModels.MarketReceipt> held = held(player);
        AurenHttp.marketReconcile(uuid, held).whenComplete((result, error) -> {
            // The guard is cleared as soon as the request completes, before the work queued on the
            // server thread runs.
            RECONCILING.remove(uuid);
            AurenServer.onServerThread(player.f_8924_, () -> {
                // On an error, a non-Ok result or an empty body nothing is forgotten, so every
                // receipt stays held for the next reconcile, and then is not run.
                if (!(result instanceof ApiResult.Ok<ApiModels.MarketReconciled> ok) || ok.body() == null) {
                    if (!held.isEmpty()) {
                        AurenMod.LOG.warn("Auren market: {} holds {} unsettled receipts and the web app did not settle them ({})",
                                player.m_36316_().getName(), held.size(), error != null ? error : result);
                    }
                    return;
                }
                List<String> settled = ok.body().settled == null ? List.of() : ok.body().settled;
                if (!settled.isEmpty()) forget(player, settled);
                if (ok.body().released > 0) {
                    AurenMod.LOG.info("Auren market: released {} unrecorded claims of {} back to waiting",
                            ok.body().released, player.m_36316_().getName());
                }
                // then runs only after a successful answer, and only when player.m_9232_() is
                // false.
                if (!player.m_9232_()) then.run();
            });
        });
    }

    public static void onLogin(ServerPlayer player) {
        reconcile(player, () -> {
        });
    }
}
