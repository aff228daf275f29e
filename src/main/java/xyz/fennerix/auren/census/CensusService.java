/*
 * Serves a player's census tablet by sending three kinds of request to the web app through
 * AurenHttp (opening the book, looking up a house, submitting a draft) and pushing each answer
 * back as a network packet. Before any call, each request is checked against a per-player sliding
 * one-minute window, kept in one of three static maps that onLogout clears. The HTTP futures
 * complete on their own schedule, so every reply is moved back through AurenServer.onServerThread.
 * There the player is found again by uuid, and the reply is dropped if they have left. Reply
 * bodies are filtered entry by entry, so null or malformed entries never reach a packet.
 */
package xyz.fennerix.auren.census;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.gate.GateConfig;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CCensusHousePacket;
import xyz.fennerix.auren.network.S2CCensusOptionsPacket;
import xyz.fennerix.auren.network.S2CCensusResultPacket;
import xyz.fennerix.auren.roster.RosterService;

/**
 * Asks the web app about the census and tells tablets the answers.
 *
 * <p>The server makes every call on the player's behalf, using the player's own uuid, and sends the
 * answer back down.
 *
 * <p>Every kind of request is rate-limited per player, per minute.
 */
public final class CensusService {

    private CensusService() {}

    /**
     * How many uses of each request kind a player may make in any sixty-second window; each value
     * is passed to take as perMinute.
     */
    private static final int OPENS_PER_MINUTE = 6;
    private static final int LOOKUPS_PER_MINUTE = 40;
    private static final int ENTRIES_PER_MINUTE = 3;

    /**
     * Timestamps in milliseconds of each player's recent uses, oldest first. take creates a queue
     * lazily and trims it, and only onLogout removes it, so a queue lasts for the player's
     * session.
     */
    private static final Map<UUID, Deque<Long>> opens = new HashMap<>();
    private static final Map<UUID, Deque<Long>> lookups = new HashMap<>();
    private static final Map<UUID, Deque<Long>> entries = new HashMap<>();

    /**
     * Drops all three windows, so the player's limits start empty on their next login.
     */
    public static void onLogout(UUID player) {
        opens.remove(player);
        lookups.remove(player);
        entries.remove(player);
    }

    // ------------------------------------------------------------------ opening

    /** The player opened the book. Ask the web app for the options and push the result down. */
    public static void open(ServerPlayer player) {
        // With the gate on, no request is made and no rate-limit use is recorded; the player only
        // gets a clickable link to the configured birth URL.
        if (GateConfig.on()) {
            /* The gate is on: characters are born on the site, so only point the way there. */
            String url = GateConfig.BIRTH_URL.get();
            player.m_213846_(Component.m_237113_("Characters are born on the site: ")
                .m_7220_(Component.m_237113_(url).m_130938_(s -> s
                    .m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url)))));
            return;
        }

        // Without a server nothing is sent at all, not even a failure packet.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        String site = RosterService.siteName();

        // The token check comes before take, so an unconfigured server answers NOT_CONFIGURED
        // without spending the player's window.
        if (!AurenConfig.hasApiToken()) {
            send(player, S2CCensusOptionsPacket.failed(S2CCensusOptionsPacket.Status.NOT_CONFIGURED, site));
            return;
        }

        // take records a use only when it returns true, so the seventh open within sixty seconds
        // gets RATE_LIMITED and leaves the window unchanged.
        if (!take(opens, player.m_20148_(), OPENS_PER_MINUTE)) {
            send(player, S2CCensusOptionsPacket.failed(S2CCensusOptionsPacket.Status.RATE_LIMITED, site));
            return;
        }

        // Only the uuid is carried into the callback, and the player is fetched again by it once
        // the reply arrives.
        UUID id = player.m_20148_();
        // onServerThread moves the reply handling back onto the server before any player lookup or
        // packet send.
        AurenHttp.censusOptions(id).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            // A player who logged out while the request was out gets nothing, and no reachability
            // is noted.
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null) return;

            // A success or a refusal below 500 counts as reachable; the site refusing is still it answering.
            Arrival.noteReachable(id, result instanceof ApiResult.Ok
                || (result instanceof ApiResult.Refused<?> r && r.status() < 500));

            // The order decides the status: Ok is converted by toPacket, a refusal tagged
            // not_linked becomes NOT_LINKED, and everything else becomes UNREACHABLE, including
            // refusals with other tags.
            if (result instanceof ApiResult.Ok<ApiModels.CensusOptions> ok) {
                send(online, toPacket(ok.body(), site));
            } else if (result instanceof ApiResult.Refused<?> r && r.is("not_linked")) {
                send(online, S2CCensusOptionsPacket.failed(S2CCensusOptionsPacket.Status.NOT_LINKED, site));
            } else {
                send(online, S2CCensusOptionsPacket.failed(S2CCensusOptionsPacket.Status.UNREACHABLE, site));
            }
        }));
    }

    /**
     * Builds the OK packet from the body. A town is skipped without a name, a race without a key
     * or name, and a soul without a name. Missing optional text becomes "" through str, and cap
     * and full pass through unchanged.
     */
    private static S2CCensusOptionsPacket toPacket(ApiModels.CensusOptions body, String site) {
        List<S2CCensusOptionsPacket.Town> towns = new ArrayList<>();
        if (body.towns != null) {
            for (ApiModels.Town t : body.towns) {
                if (t != null && t.name != null) {
                    towns.add(new S2CCensusOptionsPacket.Town(t.name, str(t.region), t.forsaken, str(t.note)));
                }
            }
        }

        List<String> colours = new ArrayList<>();
        if (body.colours != null) {
            for (String c : body.colours) {
                // Only exact #RRGGBB strings are kept, upper-cased with Locale.ROOT so the
                // server's locale cannot change the letters. For example "#a1b2c3" becomes
                // "#A1B2C3", while "#abc" or "a1b2c3" is dropped.
                if (c != null && c.matches("#[0-9A-Fa-f]{6}")) colours.add(c.toUpperCase(Locale.ROOT));
            }
        }

        List<S2CCensusOptionsPacket.Race> races = new ArrayList<>();
        if (body.races != null) {
            for (ApiModels.Race r : body.races) {
                if (r != null && r.key != null && r.name != null) {
                    races.add(new S2CCensusOptionsPacket.Race(r.key, r.name, str(r.gloss), str(r.note), str(r.traits)));
                }
            }
        }

        return new S2CCensusOptionsPacket(S2CCensusOptionsPacket.Status.OK, races, towns,
            souls(body.living), souls(body.pending),
            body.cap, body.full, colours, site);
    }

    /**
     * A null list gives an empty list, so the packet never holds null for living or pending.
     */
    private static List<S2CCensusOptionsPacket.Soul> souls(@Nullable List<ApiModels.Soul> list) {
        List<S2CCensusOptionsPacket.Soul> out = new ArrayList<>();
        if (list == null) return out;
        for (ApiModels.Soul s : list) {
            if (s != null && s.name != null) out.add(new S2CCensusOptionsPacket.Soul(s.name, str(s.house)));
        }
        return out;
    }

    // ------------------------------------------------------------------ get help

    /**
     * Looks up whether a house of the given name stands. The name is stripped and capped at 60
     * characters before it is sent.
     */
    public static void lookUpHouse(ServerPlayer player, String raw) {
        MinecraftServer server = player.m_20194_();
        // A null raw becomes "", which the empty check below then rejects.
        String name = raw == null ? "" : raw.strip();
        // Every rejection here is silent and sends no packet. The length is measured after
        // stripping, so "  Oak  " counts as 3 characters.
        if (server == null || name.isEmpty() || name.length() > 60 || !AurenConfig.hasApiToken()) return;
        // The lookup window is spent only by input that passed the checks above; over the limit,
        // again nothing is sent.
        if (!take(lookups, player.m_20148_(), LOOKUPS_PER_MINUTE)) return;

        UUID id = player.m_20148_();
        AurenHttp.censusHouse(name).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null) return;

            // The second argument is true here and false on failure; the third is whether a house
            // came back. A null house gives "" for both name and origin town.
            if (result instanceof ApiResult.Ok<ApiModels.CensusHouse> ok) {
                ApiModels.StandingHouse h = ok.body().house;
                /* Keyed by the raw word, not the trimmed one we sent, so the reply can be matched
                 * to what the player typed. */
                send(online, new S2CCensusHousePacket(raw, true, h != null,
                    h == null ? "" : str(h.name), h == null ? "" : str(h.originTown)));
            } else {
                /* A failed lookup still answers, with nothing found. */
                send(online, new S2CCensusHousePacket(raw, false, false, "", ""));
            }
        }));
    }

    // ------------------------------------------------------------------ submit

    /**
     * The draft, posted to the census as it stands. The web app decides whether the character
     * founds a house or petitions one, or refuses it with a reason.
     */
    public static void submit(ServerPlayer player, CensusDraft draft) {
        MinecraftServer server = player.m_20194_();
        // With no server, the player gets no packet at all.
        if (server == null) return;

        // As in open, the token check comes before take, so an unconfigured server does not use up
        // the three entries per minute.
        if (!AurenConfig.hasApiToken()) {
            send(player, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.NOT_CONFIGURED, "", ""));
            return;
        }
        if (!take(entries, player.m_20148_(), ENTRIES_PER_MINUTE)) {
            send(player, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.RATE_LIMITED, "", ""));
            return;
        }

        // The uuid and profile name are captured now so the success log can still name the player
        // if they leave before the reply.
        UUID id = player.m_20148_();
        String who = player.m_36316_().getName();
        // SENDING goes out before the HTTP call, so the tablet can show progress; the final
        // outcome follows as a second packet.
        send(player, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.SENDING, "", ""));

        // The draft is turned into the request with the player's uuid as a string, so the entry is
        // made for the player whose tablet sent it.
        AurenHttp.censusEnter(draft.toRequest(id.toString())).thenAccept(result -> AurenServer.onServerThread(server, () -> {
            // online may be null here. Success is logged before that is checked, so an entry made
            // for a player who has since left is still recorded in the log.
            ServerPlayer online = server.m_6846_().m_11259_(id);

            if (result instanceof ApiResult.Ok<ApiModels.CensusEntry> ok) {
                ApiModels.CensusEntry e = ok.body();
                AurenMod.LOG.info("Auren: {} ({}) entered {} in the census ({} {})",
                    who, id, draft.get("name"), e.petitioned ? "petitioning" : "founding", e.house);
                // A player gone by now gets neither the result packet nor the roster sync.
                if (online == null) return;
                send(online, new S2CCensusResultPacket(e.petitioned ? S2CCensusResultPacket.Outcome.PETITIONED
                    : S2CCensusResultPacket.Outcome.FOUNDED, str(e.house), ""));
                /* Refresh the roster so the new character is on it. */
                RosterService.sync(online, RosterService.Reason.AFTER_CENSUS);
                return;
            }

            // Failures are not logged, and a player who has left gets no packet.
            if (online == null) return;
            if (result instanceof ApiResult.Refused<?> r && r.is("refused")) {
                /* The site's reason is passed on as given. */
                send(online, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.REFUSED, "",
                    r.reason() == null ? "" : r.reason()));
            } else if (result instanceof ApiResult.Refused<?> r && r.is("not_linked")) {
                send(online, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.NOT_LINKED, "", ""));
            } else {
                /* Any other failure: the character may or may not have been written. */
                send(online, new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.UNREACHABLE, "", ""));
            }
        }));
    }

    // ------------------------------------------------------------------ plumbing

    private static void send(ServerPlayer player, Object packet) {
        // The packet goes only to this one player's connection.
        AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** Sliding one-minute window: records a use and returns true, or false once the limit is reached. */
    private static boolean take(Map<UUID, Deque<Long>> map, UUID id, int perMinute) {
        // Wall-clock milliseconds, compared against the timestamps already queued for this player.
        long now = System.currentTimeMillis();
        Deque<Long> q = map.computeIfAbsent(id, k -> new ArrayDeque<>());
        while (!q.isEmpty() && now - q.peekFirst() > 60_000) q.removeFirst();
        // A refused try is not queued, so repeated tries while limited do not push the lockout
        // further out.
        if (q.size() >= perMinute) return false;
        q.addLast(now);
        return true;
    }

    /**
     * Turns a missing optional web field into "", so packet constructors here never receive null
     * text.
     */
    private static String str(@Nullable String s) {
        return s == null ? "" : s;
    }
}
