/*
 * Sent by the character-select screen's census button: asks the server to open the census for
 * the sending player. The message carries no data; CensusService.open checks the gate, the
 * token and its own rate limit, then answers with S2CCensusOptionsPacket.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.census.CensusService;

/** Client asks "open the census for me". Empty body: the sender is the subject. */
public final class C2SCensusOpenPacket {
    public static void encode(C2SCensusOpenPacket p, FriendlyByteBuf buf) { }

    public static C2SCensusOpenPacket decode(FriendlyByteBuf buf) {
        return new C2SCensusOpenPacket();
    }

    public static void handle(C2SCensusOpenPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender != null) {
            CensusService.open(sender);
        }
    }
}
