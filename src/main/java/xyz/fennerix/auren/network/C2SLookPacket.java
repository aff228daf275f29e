/*
 * Sends the look chosen on the client to the server, where LookService.submit takes it for the
 * sender. Look owns its own wire format through write and read.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.census.Look;
import xyz.fennerix.auren.census.LookService;

/** The chosen look, client to server. */
public final class C2SLookPacket {
    /**
     * Private, unlike the other packets' fields, so only this class's handler reads it.
     */
    private final Look look;

    public C2SLookPacket(Look look) {
        this.look = look;
    }

    public static void encode(C2SLookPacket p, FriendlyByteBuf buf) {
        p.look.write(buf);
    }

    public static C2SLookPacket decode(FriendlyByteBuf buf) {
        return new C2SLookPacket(Look.read(buf));
    }

    public static void handle(C2SLookPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender != null) {
            // A packet with no sender is dropped without a submit.
            LookService.submit(sender, packet.look);
        }
    }
}
