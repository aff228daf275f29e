/*
 * Serves the kin book on the server. open fetches a character's kin state from the API, and send
 * packs it, with the characters of nearby players, into an S2CKinPacket. act dispatches each
 * C2SKinPacket by its act number to an API call. Every API reply arrives on a future and is moved
 * onto the server thread with AurenServer.onServerThread before any player is touched. Most
 * outcomes reopen the book with a sentence built by tr or refusal, while a successful succession
 * sends a close packet and hands off to OwHooks and Yrfe.
 */
package xyz.fennerix.auren.kin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SKinPacket;
import xyz.fennerix.auren.network.S2CKinPacket;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.yrfe.Yrfe;

/**
 * The kin book, handled on the server.
 *
 * <p>A player's kin actions arrive as packets; this asks the API on their
 * behalf, finds who is standing close enough to witness it, and sends the
 * outcome back as plain sentences.
 */
public final class Kin {
    /** How far, in blocks, another player may stand and still count as beside. */
    static final double NEAR = 8;

    private Kin() {}

    /**
     * Writes the API's KinState back to JSON for the client with lower-case underscore field
     * names, so a field such as heirId is written as heir_id.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /** {@code /kin} opens the book at the front. */
    public static void open(ServerPlayer player, String result) {
        // Without an active character there is nothing to ask about, so the API is never called.
        Optional<String> cid = CharacterService.activeCharacterId(player.m_20148_());
        if (cid.isEmpty()) {
            player.m_213846_(Component.m_237115_("auren.kin.nobody"));
            return;
        }
        AurenHttp.kinState(player.m_20148_(), cid.get()).thenAccept(r ->
                AurenServer.onServerThread(player.f_8924_, () -> {
                    // The player is checked with m_9232_ again after the asynchronous reply, and
                    // nothing is sent when it is true.
                    if (player.m_9232_()) return;
                    // A non-Ok result, or an Ok with no body, gives the auren.kin.away message
                    // instead of a book.
                    if (r instanceof ApiResult.Ok<ApiModels.KinState> ok && ok.body() != null) {
                        send(player, ok.body(), result);
                    } else {
                        player.m_213846_(Component.m_237115_("auren.kin.away"));
                    }
                }));
    }

    private static void send(ServerPlayer player, ApiModels.KinState state, String result) {
        // Collects each other player within NEAR who has an active character. The flag in each
        // Near entry is true only when both characters have a house and the house ids match.
        List<S2CKinPacket.Near> near = new ArrayList<>();
        PacketDistributor.PacketTarget to = PacketDistributor.PLAYER.with(() -> player);
        RosterCharacter me = active(player);
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            // The test is > NEAR, so a player exactly 8 blocks away still counts as near.
            if (other == player || other.m_20270_(player) > NEAR) continue;
            if (other.m_5833_()) continue; // spectators are not counted
            RosterCharacter c = active(other);
            if (c != null) {
                near.add(new S2CKinPacket.Near(other.m_20148_(), c.name, c.houseName(),
                        me != null && me.house != null && c.house != null
                                && me.house.id != null && me.house.id.equals(c.house.id)));
            }
        }
        // A null result is sent as the empty string, so the packet never carries null text.
        AurenNetwork.CHANNEL.send(to,
                new S2CKinPacket(GSON.toJson(state), near, result == null ? "" : result));
    }

    private static RosterCharacter active(ServerPlayer p) {
        // Looks up the active character id, then the roster entry with that id. It returns null
        // when either is missing, which callers treat as having no character.
        return CharacterService.activeCharacterId(p.m_20148_())
                .flatMap(cid -> RosterService.charactersOf(p.m_20148_()).stream()
                        .filter(c -> c.id.equals(cid)).findFirst())
                .orElse(null);
    }

    /** A nearby player playing the character {@code cid}. */
    private static ServerPlayer besideAs(ServerPlayer player, String cid) {
        // Unlike send, this loop does not skip spectators. It returns the first nearby player
        // whose active character id equals cid, or null.
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other == player || other.m_20270_(player) > NEAR) continue;
            if (CharacterService.activeCharacterId(other.m_20148_())
                    .filter(cid::equals).isPresent()) return other;
        }
        return null;
    }

    private static ServerPlayer beside(ServerPlayer player, String uuid) {
        try {
            // p.a is client text. A malformed UUID throws IllegalArgumentException, which is
            // caught and treated as nobody beside.
            ServerPlayer other = player.f_8924_.m_6846_().m_11259_(UUID.fromString(uuid));
            // The player is found server-wide here, so the same-level check is needed before the
            // distance test. A distance of at most NEAR counts.
            return other != null && other != player
                    && other.m_9236_() == player.m_9236_()
                    && other.m_20270_(player) <= NEAR ? other : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Apply one packet from a player. */
    public static void act(ServerPlayer player, C2SKinPacket p) {
        // A player with no active character has the packet ignored without any reply.
        RosterCharacter me = active(player);
        if (me == null) return;
        MinecraftServer server = player.f_8924_;

        switch (p.act) {
            case 0 -> open(player, "");

            // Acts 1 and 4 ask a nearby player: 1 proposes marriage and 4 offers the place of
            // heir. p.a is the target's UUID string, while the API receives the target's character
            // id.
            case 1, 4 -> {
                ServerPlayer other = beside(player, p.a);
                RosterCharacter theirs = other == null ? null : active(other);
                if (theirs == null) {
                    open(player, tr("auren.kin.not_beside"));
                    return;
                }
                final boolean marriage = p.act == 1;
                call(player, me, marriage ? "propose" : "offer_heir",
                        Map.of("target", theirs.id), d -> {
                            // The target gets a coloured message that runs /auren line when
                            // clicked. The asker's own result is the string returned below.
                            other.m_213846_(Component.m_237110_(
                                    marriage ? "auren.kin.asked.marriage" : "auren.kin.asked.heir",
                                    me.name).m_130938_(s -> s.m_178520_(0xA8842C)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/auren line"))));
                            return tr(marriage ? "auren.kin.sent.marriage" : "auren.kin.sent.heir",
                                    theirs.name);
                        });
            }

            // Acts 2 and 5 answer the proposal or offer whose id is p.a. Only p.b equal to "1"
            // accepts; any other value, null included, refuses.
            case 2, 5 -> {
                final boolean yes = "1".equals(p.b);
                final boolean marriage = p.act == 2;
                call(player, me, marriage ? "answer_marriage" : "answer_heir",
                        Map.of("id", p.a, "accept", yes), d -> {
                            // Players within 64 blocks in the same level hear of it.
                            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                                // The hearing radius here is a fixed 64 blocks, wider than NEAR,
                                // and players in other levels are skipped.
                                if (other != player && other.m_20270_(player) <= 64
                                        && other.m_9236_() == player.m_9236_()) {
                                    other.m_213846_(Component.m_237110_(
                                            yes ? (marriage ? "auren.kin.heard.wed" : "auren.kin.heard.heir")
                                                : "auren.kin.heard.refused", me.name));
                                }
                            }
                            return tr(yes ? (marriage ? "auren.kin.wed" : "auren.kin.heir_taken")
                                    : "auren.kin.refused");
                        });
            }

            // Act 3 fetches fresh kin state to learn who the spouse is, so the check uses the
            // API's record rather than client data. p.a is the child's name.
            case 3 -> {
                // The spouse must be standing nearby for a child to be born.
                AurenHttp.kinState(player.m_20148_(), me.id).thenAccept(r ->
                        AurenServer.onServerThread(server, () -> {
                            if (!(r instanceof ApiResult.Ok<ApiModels.KinState> ok)
                                    || ok.body() == null || ok.body().spouse == null) {
                                open(player, tr("auren.kin.no_spouse"));
                                return;
                            }
                            // The spouse counts only as a nearby player whose active character is
                            // the spouse's id. A spouse not being played at that moment fails this
                            // too.
                            ServerPlayer other = besideAs(player, ok.body().spouse.id);
                            if (other == null) {
                                open(player, tr("auren.kin.spouse_away", ok.body().spouse.name));
                                return;
                            }
                            call(player, me, "child", Map.of("name", p.a),
                                    d -> tr("auren.kin.born", p.a));
                        }));
            }

            case 6, 7 -> {
                if (!player.m_6084_() || player.m_5803_() || player.m_20159_()) {
                    // Succession needs a living player who is neither asleep nor riding.
                    open(player, tr("auren.kin.stand_free"));
                    return;
                }

                // Act 6 follows with the child named in p.a, and act 7 with the appointed heir.
                // p.b is the epitaph in both.
                final boolean toChild = p.act == 6;
                // Map.of throws NullPointerException on a null value, so p.a and p.b must be
                // non-null when they are used here.
                Map<String, Object> m = toChild
                        ? Map.of("child", p.a, "epitaph", p.b) : Map.of("epitaph", p.b);

                AurenHttp.kinAct(player.m_20148_(), me.id, toChild ? "succeed_child" : "succeed_heir", m)
                        .thenAccept(r -> AurenServer.onServerThread(server, () -> {
                            // Success needs an Ok reply whose body names an heirId. Anything else
                            // reopens the book with the refusal text.
                            if (!(r instanceof ApiResult.Ok<ApiModels.KinDone> ok)
                                    || ok.body() == null
                                    || ok.body().heirId == null) {
                                open(player, refusal(r));
                                return;
                            }
                            AurenMod.LOG.info("Auren kin: {} ({}) is followed by {} ({})",
                                    me.name, me.id, p.c, ok.body().heirId);
                            // Sends an empty state with no near players and the result "close"
                            // instead of reopening the book.
                            AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(
                                            () -> player),
                                    new S2CKinPacket("", List.of(), "close"));
                            OwHooks.chronicle(server, toChild ? "succession_child"
                                            : "succession_heir", ok.body().heirId,
                                    "from=" + me.id);
                            // A blank p.c is replaced by "your heir" in what is passed on, and a
                            // missing successions count becomes 0.
                            Yrfe.succeeded(server, player.m_20148_(), me, ok.body().heirId,
                                    p.c.isBlank() ? "your heir" : p.c, p.b,
                                    ok.body().successions == null ? 0 : ok.body().successions,
                                    toChild);
                        }));
            }
            default -> { }
        }
    }

    /** Call the API and report what it says, in words. */
    private static void call(ServerPlayer player, RosterCharacter me, String act,
                             Map<String, Object> m, After after) {
        // Shared by the asking, answering and child acts. After an Ok reply, after.say builds the
        // sentence. When the reply holds a state, that state is sent directly; otherwise open
        // requests kinState again.
        AurenHttp.kinAct(player.m_20148_(), me.id, act, m).thenAccept(r ->
                AurenServer.onServerThread(player.f_8924_, () -> {
                    if (player.m_9232_()) return;
                    if (r instanceof ApiResult.Ok<ApiModels.KinDone> ok && ok.body() != null) {
                        String said = after.say(ok.body());
                        if (ok.body().state != null) {
                            send(player, ok.body().state, said);
                        } else {
                            open(player, said);
                        }
                    } else {
                        open(player, refusal(r));
                    }
                }));
    }

    /**
     * A Refused result uses reason, or error when reason is null, capitalises its first letter and
     * adds a full stop, so "too far" becomes "Too far.". Every other result gets the generic clerk
     * sentence.
     */
    private static String refusal(ApiResult<?> r) {
        if (r instanceof ApiResult.Refused<?> rr) {
            String why = rr.reason() == null ? rr.error() : rr.reason();
            if (why == null || why.isEmpty()) return "It was refused.";
            return Character.toUpperCase(why.charAt(0)) + why.substring(1) + ".";
        }
        return "The clerk's books are out of reach just now. Try again shortly.";
    }

    /** Server-side English text for the kin messages; unknown keys are returned as they are. */
    private static String tr(String key, Object... args) {
        // String.format runs only when arguments are given, so tr("auren.kin.born", "X") yields "X
        // is born.", while a key not listed comes back as the key itself.
        String s = switch (key) {
            case "auren.kin.not_beside" -> "They are not standing with you.";
            case "auren.kin.sent.marriage" -> "You have asked %s to marry you. It is theirs to answer.";
            case "auren.kin.sent.heir" -> "You have asked %s to be your heir. It is theirs to answer.";
            case "auren.kin.wed" -> "It is done: you are married.";
            case "auren.kin.heir_taken" -> "You have taken the place of heir.";
            case "auren.kin.refused" -> "You have refused it.";
            case "auren.kin.no_spouse" -> "You have no spouse among the players' characters.";
            case "auren.kin.spouse_away" -> "%s must be standing with you.";
            case "auren.kin.born" -> "%s is born.";
            case "auren.kin.stand_free" -> "Stand free, awake and on your own feet, and ask again.";
            default -> key;
        };
        return args.length == 0 ? s : String.format(s, args);
    }

    /**
     * Builds the sentence for the acting player from a successful KinDone. The asking callbacks
     * also message the other player from inside it.
     */
    private interface After {
        String say(ApiModels.KinDone d);
    }
}
