/*
 * Caches each player's race string as sent by the server. A trailing "+tail" marker means a tail
 * is drawn, and that marker is stripped when the race itself is read.
 */
package xyz.fennerix.auren.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xyz.fennerix.auren.network.S2CRacesPacket;

/** Everybody's race, as the server tells this client. */
public final class ClientRaces {

    private ClientRaces() {}

    private static final Map<UUID, String> races = new HashMap<>();

    public static void apply(S2CRacesPacket p) {
        // A replacing packet drops every entry first. Otherwise only the listed players change,
        // and an empty race removes that player.
        if (p.replace) races.clear();
        p.races.forEach((id, race) -> {
            if (race.isEmpty()) races.remove(id);
            else races.put(id, race);
        });
    }

    /** The race without its "+tail" marker, or "" when none is known. */
    public static String race(UUID player) {
        String r = races.get(player);
        // Every "+tail" is removed, so "x+tail" gives "x".
        return r == null ? "" : r.replace("+tail", "");
    }

    /** Whether to draw a tail. */
    public static boolean hasTail(UUID player) {
        String r = races.get(player);
        return r != null && r.endsWith("+tail");
    }

    public static void clear() {
        races.clear();
    }
}
