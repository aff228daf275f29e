/*
 * Keeps the race of every player on the server and sends it to clients. A change goes to everyone
 * as a single entry, a leaving player is sent as an empty race, and a joining player receives the
 * whole map.
 */
package xyz.fennerix.auren.race;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CRacesPacket;

/**
 * Which race each player has, told to every client; a race with a tail is sent
 * with "+tail" added.
 */
public final class RaceSync {
    private RaceSync() {}

    /** Everyone's race, kept so a player who joins later is sent them all. */
    private static final Map<UUID, String> races = new HashMap<>();

    static void changed(ServerPlayer player, String race) {
        // An empty race means none, and is stored and sent without a traits lookup.
        RaceTraits t = race.isEmpty() ? null : Races.traits(race);
        String value = t != null && t.tail ? race + "+tail" : race;
        // put returns the previous value, so an identical value sends no packet.
        String before = races.put(player.m_20148_(), value);
        if (value.equals(before)) {
            return;
        }
        AurenNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new S2CRacesPacket(false, Map.of(player.m_20148_(), value)));
    }

    static void left(ServerPlayer player) {
        races.remove(player.m_20148_());
        // The empty string tells every client this player has no race now.
        AurenNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new S2CRacesPacket(false, Map.of(player.m_20148_(), "")));
    }

    public static void onJoin(ServerPlayer player) {
        // A copy of the map is sent, with the true flag marking a full list rather than one
        // change.
        AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new S2CRacesPacket(true, new HashMap<>(races)));
    }

    /** Forget every race the server knew. */
    public static void clear(MinecraftServer server) {
        // Clients are not told; only the server's map is emptied.
        races.clear();
    }
}
