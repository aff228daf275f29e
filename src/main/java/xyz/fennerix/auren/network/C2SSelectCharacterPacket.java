/*
 * Carries a character id from client to server. The handler allows at most one switch per second
 * per player, asks CharacterService.switchTo to switch, and then pushes a fresh card and roster.
 * The throttle map is static and keyed by player UUID, and AurenNetwork.onLogout clears a leaving
 * player's entry through forget.
 */
package xyz.fennerix.auren.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.character.CharacterService;

/** Client asks "switch me to this character".
 *
 *  The payload carries nothing but the id to switch TO. Everything about how the
 *  switch happens is decided on the server. */
public final class C2SSelectCharacterPacket {
    /** Minimum spacing between honoured requests, per player, in milliseconds. */
    private static final long MIN_INTERVAL_MS = 1000;

    public final String characterId;

    /** When the server last honoured a request per player, for the flood guard. */
    private static final Map<UUID, Long> lastRequest =
            new HashMap<>();

    public C2SSelectCharacterPacket(String characterId) {
        this.characterId = characterId;
    }

    public static void encode(C2SSelectCharacterPacket p, FriendlyByteBuf buf) {
        // The id cap of 64 is shared with decode, and the two must stay equal.
        buf.m_130072_(p.characterId, 64);
    }

    public static C2SSelectCharacterPacket decode(FriendlyByteBuf buf) {
        return new C2SSelectCharacterPacket(buf.m_130136_(64));
    }

    public static void handle(C2SSelectCharacterPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender == null) return;

        // Flood guard: a switch is heavy, so honour at most one request per second
        // per player.
        long now = System.currentTimeMillis();
        Long last = lastRequest.get(sender.m_20148_());
        // Rejected requests leave the stored time unchanged. A client sending every 500 ms
        // therefore gets every other request through (0 passes, 500 fails, 1000 passes) rather
        // than being locked out.
        if (last != null && now - last < MIN_INTERVAL_MS) return;
        // The time is recorded before switchTo runs, so a switch that fails still uses up that
        // player's second.
        lastRequest.put(sender.m_20148_(), now);

        // The roster push below follows whatever switchTo did; no result is checked here.
        CharacterService.switchTo(sender, packet.characterId);
        // Refresh the roster too, so the section reflects the new active character.
        AurenNetwork.pushRoster(sender, false);
    }

    /** Drop the flood-guard memory for a leaving player. */
    static void forget(UUID player) {
        lastRequest.remove(player);
    }
}
