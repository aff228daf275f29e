/*
 * Lets a client ask for its roster again. The server throttles requests per player and then calls
 * AurenNetwork.pushRoster with open set to false. The message carries no data, so encode writes
 * nothing and decode builds a fresh empty instance.
 */
package xyz.fennerix.auren.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks "send me my roster again". The body is empty by design — the
 *  sender identifies the player, so there is nothing to forge. */
public final class C2SRequestRosterPacket {
    /** Minimum spacing between honoured requests, per player, in milliseconds. */
    private static final long MIN_INTERVAL_MS = 250;

    /**
     * Holds each player's last honoured request time. It is written only when a request passes the
     * throttle, and forget removes an entry.
     */
    private static final Map<UUID, Long> lastRequest = new HashMap<>();

    public static void encode(C2SRequestRosterPacket p, FriendlyByteBuf buf) { }

    public static C2SRequestRosterPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestRosterPacket();
    }

    public static void handle(C2SRequestRosterPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender == null) return;

        // Throttle repeated requests.
        long now = System.currentTimeMillis();
        Long last = lastRequest.get(sender.m_20148_());
        // Example: requests at 1000 and 1200 ms are 200 apart, under 250, so the second is dropped
        // and the stored time stays 1000. A request at 1260 passes.
        if (last != null && now - last < MIN_INTERVAL_MS) return;
        lastRequest.put(sender.m_20148_(), now);

        // open is false here, unlike pushes that open the menu.
        AurenNetwork.pushRoster(sender, false);
    }

    /** Drop the throttle's memory for a leaving player, so the map does not grow
     *  without bound and a returning player starts clean. */
    static void forget(UUID player) {
        lastRequest.remove(player);
    }
}
