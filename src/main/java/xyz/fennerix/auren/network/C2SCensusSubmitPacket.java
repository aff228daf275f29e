/*
 * Ships a whole CensusDraft from client to server. The draft writes and reads its own fields, and
 * the handler passes it to CensusService.submit for the sending player.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.census.CensusDraft;
import xyz.fennerix.auren.census.CensusService;

/** The finished census card, sent to the server to be submitted. */
public final class C2SCensusSubmitPacket {
    public final CensusDraft draft;

    public C2SCensusSubmitPacket(CensusDraft draft) {
        this.draft = draft;
    }

    public static void encode(C2SCensusSubmitPacket p, FriendlyByteBuf buf) {
        // The wire format belongs entirely to CensusDraft, so encode and decode here stay in step
        // only as long as its own encode and decode do.
        p.draft.encode(buf);
    }

    public static C2SCensusSubmitPacket decode(FriendlyByteBuf buf) {
        return new C2SCensusSubmitPacket(CensusDraft.decode(buf));
    }

    public static void handle(C2SCensusSubmitPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        // With no sender there is no player to submit for, so the draft is dropped.
        if (sender != null) {
            CensusService.submit(sender, packet.draft);
        }
    }
}
