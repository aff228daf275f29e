/*
 * Sends a link code typed on the client to the server, which passes it along with the sender to
 * RosterService.link.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.roster.RosterService;

/** Client tells the server "start a link; here is the code the player entered". */
public final class C2SClaimCodePacket {
    /**
     * Shared by encode and decode so the length limit on the two ends cannot drift apart; a longer
     * code does not fit the wire format.
     */
    private static final int MAX_LENGTH = 32;

    public final String code;

    public C2SClaimCodePacket(String code) {
        this.code = code;
    }

    public static void encode(C2SClaimCodePacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.code, MAX_LENGTH);
    }

    public static C2SClaimCodePacket decode(FriendlyByteBuf buf) {
        return new C2SClaimCodePacket(buf.m_130136_(MAX_LENGTH));
    }

    public static void handle(C2SClaimCodePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender == null) return;
        // The third argument is always true on this path, whatever the sent code.
        RosterService.link(sender, packet.code, true);
    }
}
