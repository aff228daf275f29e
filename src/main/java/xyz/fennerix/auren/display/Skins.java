/*
 * Works out each online player's skin and house cape from their active roster character and sends
 * both as a single packet to every client. A skin or cape is included only when every step
 * resolves: character data, the roster cache, the active character id, the player's roster, the
 * character in it, and its skin or cape. The URL is the configured API base followed by
 * RosterCharacter.skinPath of the hash. DisplayNames calls broadcast right after it pushes the
 * name map.
 */
package xyz.fennerix.auren.display;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CSkinsPacket;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * <b>Character skins &amp; capes.</b>
 *
 * <p>{@link #skinOf} reads the roster skin + slim flag of the active character
 * and builds the API URL; {@link #capeOf} does the same for the cape of the
 * character's house. Both travel to clients in one map per server.</p>
 */
public final class Skins {

    private Skins() {}

    // ----- compose the wire payload (a player’s public skin/cape) -----

    /** The active character’s skin — empty when there is none. */
    static Optional<S2CSkinsPacket.Skin> skinOf(ServerPlayer sp) {
        var d = CharacterService.data();
        var cache = AurenServer.rosters();
        // If either the character data or the roster cache is missing, there is no skin for
        // anyone.
        if (d == null || cache == null) return Optional.empty();
        UUID player = sp.m_20148_();
        // Each flatMap step returns empty when its lookup fails. If c.skin is null, Optional.map
        // gives an empty result, so a character without a skin is simply left out of the map.
        return d.activeCharacterId(player)
                .flatMap(id -> cache.get(player).flatMap(r -> r.find(id)))
                .map(c -> c.skin)
                .map(s -> new S2CSkinsPacket.Skin(
                        AurenConfig.apiBaseUrl() + RosterCharacter.skinPath(s.hash),
                        s.hash, s.slim));
    }

    /** The cape of the active character's house — empty when there is none. */
    static Optional<S2CSkinsPacket.Skin> capeOf(ServerPlayer sp) {
        var d = CharacterService.data();
        var cache = AurenServer.rosters();
        if (d == null || cache == null) return Optional.empty();
        UUID player = sp.m_20148_();
        // A house without a cape, or a character without a house, maps to null and so to empty.
        // The cape hash is used both for the path and as the hash, and the slim flag is always
        // false.
        return d.activeCharacterId(player)
                .flatMap(id -> cache.get(player).flatMap(r -> r.find(id)))
                .map(c -> c.house == null ? null : c.house.cape)
                .map(h -> new S2CSkinsPacket.Skin(
                        AurenConfig.apiBaseUrl() + RosterCharacter.skinPath(h), h, false));
    }

    // ---- server→client pushes ----

    /** The whole skin/cape map of the online players. */
    private static S2CSkinsPacket snapshot(MinecraftServer server) {
        // The two maps are filled separately, so a player may appear in one and not in the other.
        Map<UUID, S2CSkinsPacket.Skin> skins = new HashMap<>();
        Map<UUID, S2CSkinsPacket.Skin> capes = new HashMap<>();
        // When skins are disabled or the server is not AurenServer.server(), both maps are sent
        // empty.
        if (AurenConfig.characterSkins() && server == AurenServer.server()) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                Skins.skinOf(p).ifPresent(s -> skins.put(p.m_20148_(), s));
                Skins.capeOf(p).ifPresent(c -> capes.put(p.m_20148_(), c));
            }
        }
        return new S2CSkinsPacket(skins, capes);
    }

    /** Push the map to every client. */
    public static void broadcast(MinecraftServer server) {
        AurenNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), snapshot(server));
    }

}
