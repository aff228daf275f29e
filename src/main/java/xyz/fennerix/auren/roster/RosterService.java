/*
 * Links players to the Auren web app and keeps a per-player roster cached on the server. Login,
 * the sync command and post-link hooks call sync or refresh, which fetch over AurenHttp and hop
 * back onto the server thread to run apply. apply updates the AurenServer roster cache, fires
 * RosterEvents and picks the chat message by Reason. link checks, rate-limits and claims a typed
 * code the same asynchronous way, then starts an AFTER_LINK sync on success. Two static maps keyed
 * by player id hold the throttle state, and onLogout clears both.
 */
package xyz.fennerix.auren.roster;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CClaimResultPacket;
import xyz.fennerix.auren.util.Chat;

public final class RosterService {
    private RosterService() {}

    /** @return the host of the configured API base URL for messages, or a fallback. */
    public static String siteName() {
        // A base with no host part yields a null host and the fallback text; a string URI.create
        // cannot parse throws IllegalArgumentException and also gets the fallback.
        var base = AurenConfig.apiBaseUrl();
        try {
            String host = URI.create(base).getHost();
            return host == null ? "the Auren site" : host;
        } catch (IllegalArgumentException e) {
            return "the Auren site";
        }
    }

    /**
     * Why a roster sync is happening. The reason decides what the player is told: a silent
     * refresh should not nag, a manual sync should always report, and a join should explain
     * itself when there is nothing to show.
     */
    public enum Reason { JOIN, MANUAL, AFTER_LINK, AFTER_CENSUS, BACKGROUND }

    private static final Pattern CODE = Pattern.compile("[A-HJ-NP-Z2-9]{6}");

    /** Minimum seconds between two manual syncs of one account. */
    private static final long MANUAL_SYNC_INTERVAL_SECONDS = 30;

    /** Link attempts allowed per account per minute. */
    private static final int LINK_ATTEMPTS_PER_MINUTE = 5;

    /** Unix seconds of the last manual sync, per account. */
    private static final Map<UUID, Long> lastManualSync = new HashMap<>();
    /** Recent link attempts (epoch ms), per account. */
    private static final Map<UUID, Deque<Long>> linkAttempts = new HashMap<>();

    // ---------------------------------------------------------------- lifecycle

    /**
     * Runs when a player joins: syncs their roster when sync on join is enabled, otherwise hints
     * at linking when no roster is cached for them.
     */
    public static void onLogin(ServerPlayer player) {
        // With sync on join, apply sends any hint; otherwise a hint goes out only when the cache
        // exists, holds nothing for this player and a token is configured.
        if (AurenConfig.syncOnJoin() && AurenConfig.hasApiToken()) {
            sync(player, Reason.JOIN);
            return;
        }
        var cache = AurenServer.rosters();
        if (cache != null && cache.get(player.m_20148_()).isEmpty() && AurenConfig.hasApiToken()) {
            Chat.tell(player, linkHint());
        }
    }

    public static void onLogout(ServerPlayer player) {
        lastManualSync.remove(player.m_20148_());
        linkAttempts.remove(player.m_20148_());
    }

    // ---------------------------------------------------------------- sync

    /**
     * The {@code /auren sync} command: throttled per account, refused when no API token is
     * configured, and reported in chat.
     */
    public static boolean manualSync(ServerPlayer player) {
        // The throttle is checked before the token, and the timestamp is stored only after both
        // checks pass, so a refused call does not start a new wait.
        long now = nowSeconds();
        var last = lastManualSync.get(player.m_20148_());
        if (last != null && now - last < MANUAL_SYNC_INTERVAL_SECONDS) {
            Chat.tell(player, Chat.error("You can sync again in "
                    + Chat.duration(MANUAL_SYNC_INTERVAL_SECONDS - (now - last)) + "."));
            return false;
        }
        if (!AurenConfig.hasApiToken()) {
            Chat.tell(player, Chat.error(
                    "Roster sync is not configured on this server; your cached roster stays in use."));
            return false;
        }
        // Recorded before the fetch result is known, so a failed fetch still uses up the 30
        // seconds.
        lastManualSync.put(player.m_20148_(), now);
        Chat.tell(player, Chat.info("Fetching your roster…"));
        sync(player, Reason.MANUAL);
        return true;
    }

    /**
     * Fetches the roster and, on the server thread, runs {@code then} once the result has been
     * applied, success or not.
     */
    public static void refresh(ServerPlayer player, Runnable then) {
        // Reports as MANUAL, so the player gets the manual-sync messages; then also runs when
        // apply returns early on a missing cache, but never when the server is null.
        var server = player.m_20194_();
        if (server == null) return;
        UUID id = player.m_20148_();
        // The name is captured now so logs can name the player even if they leave before the
        // response arrives.
        String name = player.m_36316_().getName();
        AurenHttp.roster(id).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            apply(server, id, name, Reason.MANUAL, result);
            then.run();
        }));
    }

    /**
     * Fetch the player's roster and store it, reporting according to {@code reason}.
     */
    public static void sync(ServerPlayer player, Reason reason) {
        var server = player.m_20194_();
        if (server == null) return;
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();

        // The cache and player list are touched only inside the task that onServerThread
        // schedules, never directly in the HTTP callback.
        AurenHttp.roster(id).thenAccept(result ->
                AurenServer.onServerThread(server, () -> apply(server, id, name, reason, result)));
    }

    private static void apply(MinecraftServer server, UUID id, String name, Reason reason,
                              ApiResult<ApiModels.RosterResponse> result) {
        var cache = AurenServer.rosters();
        if (cache == null) return;
        // The player is looked up again by id because they may have left during the fetch; null
        // skips all chat, while the cache is still updated.
        @Nullable ServerPlayer player = server.m_6846_().m_11259_(id);
        var previous = cache.get(id);

        // Only a successful answer or a "not_linked" refusal counts as the web app being reachable.
        boolean answered = result instanceof ApiResult.Ok
                || (result instanceof ApiResult.Refused<?> r && r.is("not_linked"));
        Arrival.noteReachable(id, answered);
        if (reason == Reason.JOIN) Arrival.onJoinSync(id, answered);

        // previous was read before cache.put, so reportSynced can compare the old roster against
        // the new one.
        if (result instanceof ApiResult.Ok<ApiModels.RosterResponse> ok) {
            PlayerRoster roster = toRoster(ok.body(), name);
            cache.put(id, roster);
            AurenMod.LOG.info("Auren: synced roster for {} ({} character(s))", name, roster.characters.size());
            RosterEvents.changed(server, id);
            if (player != null) {
                reportSynced(player, reason, previous.orElse(null), roster);
                Aedre.onRosterSynced(player);
            }
            return;
        }

        // The change event fires only when a cached roster was actually removed, but an online
        // player gets the link hint for every Reason, BACKGROUND included.
        if (result instanceof ApiResult.Refused<ApiModels.RosterResponse> refused && refused.is("not_linked")) {
            // The player is no longer linked: drop the cached roster; saved character state is untouched.
            if (previous.isPresent()) {
                cache.remove(id);
                AurenMod.LOG.info("Auren: {} is no longer linked on the web app; their cached roster was removed "
                        + "(saved character state is untouched)", name);
                RosterEvents.changed(server, id);
            }
            if (player != null) Chat.tell(player, linkHint());
            return;
        }

        // Any other failure: keep the roster we have.
        var age = previous.map(p -> Chat.duration(nowSeconds() - p.lastSyncedEpoch) + " ago").orElse(null);
        AurenMod.LOG.warn("Auren: roster sync for {} failed ({}); {}", name, describe(result),
                previous.isPresent() ? "using the roster cached " + age : "no cached roster for them");
        if (player == null) return;
        // BACKGROUND, and any other unlisted reason, fails silently; JOIN hints only when nothing
        // is cached, since a cached roster still lets the player play.
        switch (reason) {
            case JOIN -> {
                if (previous.isEmpty()) Chat.tell(player, linkHint());
            }
            case MANUAL -> Chat.tell(player, Chat.error(previous.isPresent()
                    ? "Could not reach " + siteName() + ". Your roster from " + age + " stays in use."
                    : "Could not reach " + siteName() + ", and this server has no roster for you yet."));
            case AFTER_LINK -> Chat.tell(player, Chat.error(
                    "Linked, but the roster could not be fetched just now. Try /auren sync in a moment."));
            case AFTER_CENSUS -> Chat.tell(player, Chat.error(
                    "Entered on the roll, but the roster could not be fetched just now. Try /auren sync in a moment."));
            default -> { }
        }
    }

    private static PlayerRoster toRoster(ApiModels.RosterResponse body, String playerName) {
        PlayerRoster roster = new PlayerRoster();
        roster.accountId = body.accountId;
        roster.lastSyncedEpoch = nowSeconds();
        int dropped = 0;
        // A null characters list is treated as empty, so a roster with no characters is still
        // stored and replaces the old one.
        for (ApiModels.RosterCharacter api : body.characters == null ? List.<ApiModels.RosterCharacter>of() : body.characters) {
            RosterCharacter c = RosterCharacter.fromApi(api);
            if (c == null) {
                dropped++;          // malformed entry from the web app: skip it, keep the rest
                continue;
            }
            // Duplicates by id are skipped without being counted as malformed. Example: entries A,
            // malformed, A give one character and dropped = 1.
            if (roster.find(c.id).isEmpty()) roster.characters.add(c);   // first occurrence wins
        }
        if (dropped > 0) {
            AurenMod.LOG.warn("Auren: ignored {} malformed character(s) in {}'s roster from the web app",
                    dropped, playerName);
        }
        return roster;
    }

    private static void reportSynced(ServerPlayer player, Reason reason,
                                     @Nullable PlayerRoster previous, PlayerRoster now) {
        int n = now.characters.size();
        // Example: 0 gives "no living characters", 1 gives "1 character", 3 gives "3 characters".
        String count = n == 0 ? "no living characters"
                : n == 1 ? "1 character" : n + " characters";
        switch (reason) {
            case JOIN -> Chat.tell(player, Chat.info(n == 0
                    ? "Your account is linked, but there are no living characters on your roster yet."
                    : count + " on your roster. Type /auren to choose."));
            case MANUAL -> {
                Chat.tell(player, Chat.info("Roster synced: " + count + "."));
                // Name each character that dropped off since the previous roster.
                if (previous != null) {
                    var kept = now.characters.stream().map(c -> c.id).collect(Collectors.toSet());
                    for (RosterCharacter gone : previous.characters) {
                        if (!kept.contains(gone.id)) {
                            Chat.tell(player, Chat.info(Component.m_237113_(gone.name
                                    + " is no longer on your roster. What they carried stays saved on this server.")));
                        }
                    }
                }
            }
            // A successful AFTER_CENSUS or BACKGROUND sync says nothing.
            case AFTER_LINK -> Chat.tell(player, Chat.info(
                    "Found " + count + " on your roster."
                            + (n > 0 ? " Type /auren to choose." : "")));
            default -> { }
        }
    }

    // ---------------------------------------------------------------- linking

    /**
     * Claim a link code for the player. {@code fromScreen} controls where the outcome is
     * reported: the linking screen via a packet, or chat.
     */
    public static void link(ServerPlayer player, String raw, boolean fromScreen) {
        // Checks run in order: token, rate limit, code format, then the asynchronous claim. The
        // attempt is taken before the format check, so malformed codes also use up the five per
        // minute.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        UUID id = player.m_20148_();

        if (!AurenConfig.hasApiToken()) {
            answer(player, fromScreen, S2CClaimResultPacket.Outcome.NOT_CONFIGURED, "",
                    Chat.error("Linking is not configured on this server yet. Tell an admin."));
            return;
        }
        if (!takeLinkAttempt(id)) {
            answer(player, fromScreen, S2CClaimResultPacket.Outcome.RATE_LIMITED, "",
                    Chat.error("Too many link attempts. Wait a minute and try again."));
            return;
        }

        // Normalise what the player typed: trim and upper-case.
        String code = raw == null ? "" : raw.strip().toUpperCase(Locale.ROOT);
        if (!CODE.matcher(code).matches()) {
            answer(player, fromScreen, S2CClaimResultPacket.Outcome.INVALID_CODE, "", invalidCode());
            return;
        }

        String name = player.m_36316_().getName();
        // CHECKING is sent before the request so the player sees progress while the claim is
        // pending.
        answer(player, fromScreen, S2CClaimResultPacket.Outcome.CHECKING, "",
                Chat.info("Checking the code with " + siteName() + "…"));

        AurenHttp.claim(code, id, name).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            @Nullable ServerPlayer online = server.m_6846_().m_11259_(id);
            // Success, or a refusal below 500 other than 401, counts as the site being reachable.
            Arrival.noteReachable(id, result instanceof ApiResult.Ok
                    || (result instanceof ApiResult.Refused<?> r && r.status() < 500 && r.status() != 401));

            if (result instanceof ApiResult.Ok<ApiModels.ClaimResponse> ok) {
                // Linked; report it and fetch the roster.
                String who = ok.body().displayName != null ? ok.body().displayName : "your Auren account";
                AurenMod.LOG.info("Auren: {} ({}) linked to Auren account {}", name, id, ok.body().accountId);
                if (online != null) {
                    answer(online, fromScreen, S2CClaimResultPacket.Outcome.LINKED,
                            ok.body().displayName != null ? who : "", Chat.info("Linked to " + who + "."));
                }
                // If the player left during the claim the link still stands, but no roster is
                // fetched until a later sync.
                if (online != null) sync(online, Reason.AFTER_LINK);
                return;
            }

            // Any other outcome: tell the player why the link failed.
            if (online == null) return;
            if (result instanceof ApiResult.Refused<ApiModels.ClaimResponse> refused) {
                // invalid_code is tested before any status code, so it wins whatever status came
                // with it.
                if (refused.is("invalid_code")) {
                    answer(online, fromScreen, S2CClaimResultPacket.Outcome.INVALID_CODE, "", invalidCode());
                } else if (refused.status() == 401) {
                    answer(online, fromScreen, S2CClaimResultPacket.Outcome.MISCONFIGURED, "",
                            Chat.error("This server's link to " + siteName() + " is misconfigured. Tell an admin."));
                } else if (refused.status() == 400) {
                    answer(online, fromScreen, S2CClaimResultPacket.Outcome.NAME_REJECTED, "",
                            Chat.error(siteName() + " could not accept this Minecraft account's name. Tell an admin."));
                } else {
                    answer(online, fromScreen, S2CClaimResultPacket.Outcome.REFUSED, "",
                            Chat.error(siteName() + " could not link you just now. Try again shortly."));
                }
            } else {
                answer(online, fromScreen, S2CClaimResultPacket.Outcome.UNREACHABLE, "",
                        Chat.error("Could not reach " + siteName() + ". Try again shortly."));
            }
        }));
    }

    /**
     * Exactly one channel is used: the packet for the linking screen, chat otherwise; the unused
     * argument is simply ignored.
     */
    private static void answer(ServerPlayer player, boolean fromScreen,
                               S2CClaimResultPacket.Outcome outcome, String who, Component chat) {
        if (fromScreen) {
            AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CClaimResultPacket(outcome, who));
        } else {
            Chat.tell(player, chat);
        }
    }

    /**
     * Sliding one-minute window. Example: attempts at 0, 10, 20, 30 and 40 s; at 50 s five remain,
     * so the call is refused and not recorded; at 61 s the first is older than 60000 ms and
     * dropped, leaving four, so it is allowed.
     */
    private static boolean takeLinkAttempt(UUID id) {
        long now = System.currentTimeMillis();
        var attempts = linkAttempts.computeIfAbsent(id, k -> new ArrayDeque<>());
        while (!attempts.isEmpty() && now - attempts.peekFirst() > 60_000) attempts.removeFirst();
        if (attempts.size() >= LINK_ATTEMPTS_PER_MINUTE) return false;
        attempts.addLast(now);
        return true;
    }

    // ---------------------------------------------------------------- messages

    public static Component linkHint() {
        return Chat.info("To play your characters, link your Auren account: generate a code on "
                + siteName() + " and type /auren link <code>.");
    }

    private static Component invalidCode() {
        return Chat.error("That code is not valid, or it has expired. Generate a fresh one on "
                + siteName() + ".");
    }

    private static String describe(ApiResult<?> result) {
        // apply returns before reaching this for Ok results, so "unexpected" covers only result
        // types other than Refused and Failed.
        if (result instanceof ApiResult.Refused<?> r) return "HTTP " + r.status() + " " + r.error();
        if (result instanceof ApiResult.Failed<?> f) return f.reason();
        return "unexpected";
    }

    public static long nowSeconds() {
        // Integer division truncates, so lastSyncedEpoch and the throttle work in whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /** A copy of the player's cached roster, empty when none is cached. */
    public static List<RosterCharacter> charactersOf(UUID player) {
        // Without a cache this returns an immutable empty list; with one, a new ArrayList, so
        // callers may change the list without touching the cached roster, though the
        // RosterCharacter objects are shared.
        var cache = AurenServer.rosters();
        if (cache == null) return List.of();
        return cache.get(player).map(r -> r.characters).<List<RosterCharacter>>map(ArrayList::new).orElse(List.of());
    }
}
