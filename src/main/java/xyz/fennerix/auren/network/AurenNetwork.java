/*
 * Sets up the mod's one network channel, registers every message type on it, and builds the card
 * and roster messages the server sends. register must run before anything is sent. It binds each
 * message class to an id in the order written, and both sides must register in that same order.
 * pushRoster calls pushCard and then build, so a roster push is always preceded by a fresh card
 * and refreshed quest marks. build draws on the roster cache, the character data and several
 * config sources, any of which may be absent, and folds their state into one S2CRosterPacket.
 * onLogout clears the per-player state that the request handlers keep.
 */
package xyz.fennerix.auren.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.census.CensusService;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.gate.GateConfig;
import xyz.fennerix.auren.quest.QuestMarks;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.PlayerRoster;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.soul.Souls;

/** The Auren sync channel and its messages.
 *
 *  S2CRosterPacket — server to client: the whole roster table. The menu renders
 *                    from this.
 *  C2SSelectCharacterPacket — client to server: switch to a character. The server
 *                    decides everything; the payload is a bare id. */
public final class AurenNetwork {
    /** Channel version; a client with a different one is refused at connection. */
    public static final String PROTOCOL = "19";

    private AurenNetwork() {}

    /**
     * Both version predicates require an exact match with PROTOCOL, so the client-side check and
     * the server-side check each refuse any other value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren", "main"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));

    public static void register() {
        // Ids are handed out by position, with S2CRosterPacket at 0. Inserting, removing or
        // reordering a registration shifts every id after it. A peer that registers in a different
        // order but reports the same PROTOCOL would then decode messages as the wrong type.
        int id = 0;
        // consumerMainThread runs each handler on the game's main thread rather than the network
        // thread, which is where the handlers' static throttle maps are read and written.
        CHANNEL.messageBuilder(S2CRosterPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CRosterPacket::encode).decoder(S2CRosterPacket::decode)
                .consumerMainThread(S2CRosterPacket::handle).add();
        CHANNEL.messageBuilder(C2SSelectCharacterPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SSelectCharacterPacket::encode).decoder(C2SSelectCharacterPacket::decode)
                .consumerMainThread(C2SSelectCharacterPacket::handle).add();
        CHANNEL.messageBuilder(C2SRequestRosterPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SRequestRosterPacket::encode).decoder(C2SRequestRosterPacket::decode)
                .consumerMainThread(C2SRequestRosterPacket::handle).add();
        CHANNEL.messageBuilder(S2CNamesPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CNamesPacket::encode).decoder(S2CNamesPacket::decode)
                .consumerMainThread(S2CNamesPacket::handle).add();
        CHANNEL.messageBuilder(C2SClaimCodePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SClaimCodePacket::encode).decoder(C2SClaimCodePacket::decode)
                .consumerMainThread(C2SClaimCodePacket::handle).add();
        CHANNEL.messageBuilder(S2CClaimResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CClaimResultPacket::encode).decoder(S2CClaimResultPacket::decode)
                .consumerMainThread(S2CClaimResultPacket::handle).add();
        CHANNEL.messageBuilder(C2SCensusOpenPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCensusOpenPacket::encode).decoder(C2SCensusOpenPacket::decode)
                .consumerMainThread(C2SCensusOpenPacket::handle).add();
        CHANNEL.messageBuilder(C2SCensusHousePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCensusHousePacket::encode).decoder(C2SCensusHousePacket::decode)
                .consumerMainThread(C2SCensusHousePacket::handle).add();
        CHANNEL.messageBuilder(C2SCensusSubmitPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCensusSubmitPacket::encode).decoder(C2SCensusSubmitPacket::decode)
                .consumerMainThread(C2SCensusSubmitPacket::handle).add();
        CHANNEL.messageBuilder(S2CCensusOptionsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCensusOptionsPacket::encode).decoder(S2CCensusOptionsPacket::decode)
                .consumerMainThread(S2CCensusOptionsPacket::handle).add();
        CHANNEL.messageBuilder(S2CCensusHousePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCensusHousePacket::encode).decoder(S2CCensusHousePacket::decode)
                .consumerMainThread(S2CCensusHousePacket::handle).add();
        CHANNEL.messageBuilder(S2CCensusResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCensusResultPacket::encode).decoder(S2CCensusResultPacket::decode)
                .consumerMainThread(S2CCensusResultPacket::handle).add();
        CHANNEL.messageBuilder(S2CRacesPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CRacesPacket::encode).decoder(S2CRacesPacket::decode)
                .consumerMainThread(S2CRacesPacket::handle).add();
        CHANNEL.messageBuilder(S2CSkinsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CSkinsPacket::encode).decoder(S2CSkinsPacket::decode)
                .consumerMainThread(S2CSkinsPacket::handle).add();
        CHANNEL.messageBuilder(S2CLookPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CLookPacket::encode).decoder(S2CLookPacket::decode)
                .consumerMainThread(S2CLookPacket::handle).add();
        CHANNEL.messageBuilder(C2SLookPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SLookPacket::encode).decoder(C2SLookPacket::decode)
                .consumerMainThread(C2SLookPacket::handle).add();
        CHANNEL.messageBuilder(S2CKinPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CKinPacket::encode).decoder(S2CKinPacket::decode)
                .consumerMainThread(S2CKinPacket::handle).add();
        CHANNEL.messageBuilder(C2SKinPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SKinPacket::encode).decoder(C2SKinPacket::decode)
                .consumerMainThread(C2SKinPacket::handle).add();
        CHANNEL.messageBuilder(S2CCardPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCardPacket::encode).decoder(S2CCardPacket::decode)
                .consumerMainThread(S2CCardPacket::handle).add();
        CHANNEL.messageBuilder(S2CPagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CPagePacket::encode).decoder(S2CPagePacket::decode)
                .consumerMainThread(S2CPagePacket::handle).add();
        CHANNEL.messageBuilder(C2SPagePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SPagePacket::encode).decoder(C2SPagePacket::decode)
                .consumerMainThread(C2SPagePacket::handle).add();
    }

    /** Keep the client's little card in step by pushing the current identity — or an
     *  empty card when they have none — to their screen. */
    public static void pushCard(ServerPlayer player) {
        // A null result means the player has no current identity.
        RosterCharacter c = AurenApi.character(player);
        // A player without a character is still sent a card, with all five fields empty.
        if (c == null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CCardPacket("", "", "", "", ""));
            return;
        }
        // Refresh the quest marks: whether they have a house, and whether their blood is awake.
        QuestMarks.mark(player, true, true, c.house != null,
                AurenApi.soul(player) != null
                        && AurenApi.soul(player).stage >= 2);
        // The blood as a word rather than a number.
        Souls.Soul soul = AurenApi.soul(player);
        // An empty lineage counts as no blood whatever the stage. Otherwise stage 2 or higher
        // reads awake, exactly 1 reads stirring, and anything lower reads asleep. For example,
        // lineage present with stage 1 gives "stirring", and stage 0 gives "asleep".
        String blood = (soul == null || soul.lineage.isEmpty()) ? ""
                : soul.stage >= 2 ? "awake" : soul.stage == 1 ? "stirring" : "asleep";
        String house = c.house == null ? "" : c.house.name;
        // Every house-derived field falls back to an empty string, so no null reaches the packet
        // even when the house exists but lacks an origin town or rung name.
        String burh = (c.house == null || c.house.originTown == null) ? "" : c.house.originTown;
        String standing = (c.house == null || c.house.rungName == null) ? "" : c.house.rungName;
        // Argument order follows the S2CCardPacket constructor: name, house, burh, blood,
        // standing.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new S2CCardPacket(c.name, house, burh, blood, standing));
    }

    /** Push the card, then the roster, to one player. */
    public static void pushRoster(ServerPlayer player, boolean open) {
        // The card goes out before the roster on the same connection, and this call also refreshes
        // the quest marks.
        pushCard(player);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), build(player, open));
    }

    /** Forget per-player state when a player leaves. */
    public static void onLogout(UUID player) {
        // Clears census state and both request throttles. Without the throttle removals, each map
        // would keep an entry for every player who ever sent a request.
        CensusService.onLogout(player);
        C2SSelectCharacterPacket.forget(player);
        C2SRequestRosterPacket.forget(player);
    }

    static S2CRosterPacket build(ServerPlayer player, boolean open) {
        // The player's UUID is the key for every lookup below; both the roster cache and the
        // character data are indexed by it.
        UUID uuid = player.m_20148_();
        // Read once, so the active entry's lastPlayed and the packet's own clock carry the same
        // value.
        long now = RosterService.nowSeconds();
        AurenRosterCache cache = AurenServer.rosters();
        AurenCharacterData data = CharacterService.data();

        // Either store may be null. Each then becomes an empty Optional so the loop and checks
        // below still run without special cases.
        Optional<PlayerRoster> roster = cache == null ? Optional.empty() : cache.get(uuid);
        Optional<String> active = data == null ? Optional.empty() : data.activeCharacterId(uuid);

        S2CRosterPacket.Status status;
        // DISABLED wins whenever character data is missing or degraded, even if a roster exists.
        // Otherwise a missing roster, including one missing because the cache is null, gives
        // NO_ROSTER, and anything else gives OK.
        if (data == null || data.isDegraded()) {
            status = S2CRosterPacket.Status.DISABLED;
        } else {
            status = roster.isEmpty() ? S2CRosterPacket.Status.NO_ROSTER : S2CRosterPacket.Status.OK;
        }

        List<S2CRosterPacket.Entry> entries = new ArrayList<>();
        boolean activeOnRoster = false;
        // With no roster the loop runs zero times and the entry list goes out empty, whatever the
        // status.
        for (RosterCharacter c : roster.map(r -> r.characters).orElse(List.of())) {
            Optional<CompoundTag> snapshot = data == null ? Optional.empty() : data.snapshot(uuid, c.id);
            boolean isActive = active.isPresent() && active.get().equals(c.id);
            // Records whether the active id matched any listed character, for the off-roster check
            // after the loop.
            activeOnRoster |= isActive;
            // The active character reports now. Others report the snapshot's savedAtEpoch value,
            // and a character with no snapshot reports 0.
            long lastPlayed = isActive ? now
                    : snapshot.map(t -> t.m_128454_("savedAtEpoch")).orElse(0L);
            // A short line of vitals for the selection screen; each field is optional.
            List<String> card = new ArrayList<>();
            if (c.age != null) card.add(c.age + " years");
            if (c.born != null && !c.born.isEmpty()) card.add("of " + c.born);
            if (c.trade != null && !c.trade.isEmpty()) card.add(c.trade.toLowerCase(Locale.ROOT));
            // Example: age 34, born "Wyck" and trade "SMITH" give "34 years · of Wyck · smith".
            // With no fields set, the detail is an empty string.
            String detail = String.join(" \u00b7 ", card);
            // snapshot.isPresent() tells the client whether saved state exists for that character,
            // independent of whether it is active.
            entries.add(new S2CRosterPacket.Entry(c.id, c.name, c.houseName(), c.houseColour(),
                    snapshot.isPresent(), isActive, lastPlayed, detail));
        }

        String offRoster = "";
        // When the active id names a character missing from the roster, the client gets that
        // identity's stored name, or "a character" if the name is empty or absent. If the active
        // id is on the roster, offRoster stays empty.
        if (active.isPresent() && !activeOnRoster && data != null) {
            offRoster = data.activeIdentity(uuid).map(t -> t.m_128461_("name")).filter(s -> !s.isEmpty())
                    .orElse("a character");
        }

        // The records flag is true when no API token is configured or when Arrival reports this
        // player's records unreachable. The birth URL is sent only while the gate is on and is
        // empty otherwise.
        return new S2CRosterPacket(open, status, RosterService.siteName(),
                CharacterService.cooldownRemainingSeconds(player),
                player.m_20310_(2),
                now, offRoster, entries, Arrival.isHeld(player),
                !AurenConfig.hasApiToken() || Arrival.recordsUnreachable(uuid),
                AurenConfig.applyUrl(),
                GateConfig.on() ? GateConfig.BIRTH_URL.get() : "");
    }
}
