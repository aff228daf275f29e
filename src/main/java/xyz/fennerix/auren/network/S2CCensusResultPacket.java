/*
 * Tells the client how a census submission went: an Outcome, plus a house name and a reason
 * string. encode writes the outcome, then the house with limit 240 and the reason with limit 1024.
 * decode reads them back in that order, and handle gives the packet to
 * ClientPacketHandlers.onCensusResult on the client.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/** The outcome of the player's census submission. */
public final class S2CCensusResultPacket {

    public enum Outcome {
        SENDING, FOUNDED, PETITIONED, REFUSED,
        NOT_LINKED, UNREACHABLE, NOT_CONFIGURED, RATE_LIMITED;

        /** Anything but sending, a founding or a petition is an error. */
        public boolean isError() {
            // SENDING counts as a non-error, so the in-progress state and the two successes are
            // grouped together; every other constant, including any added later, is an error.
            return this != SENDING && this != FOUNDED && this != PETITIONED;
        }
    }

    public final Outcome outcome;
    public final String house;
    public final String reason;

    public S2CCensusResultPacket(Outcome outcome, String house, String reason) {
        this.outcome = outcome;
        this.house = house;
        this.reason = reason;
    }

    public static void encode(S2CCensusResultPacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.outcome);
        buf.m_130072_(p.house, 240);
        buf.m_130072_(p.reason, 1024);
    }

    public static S2CCensusResultPacket decode(FriendlyByteBuf buf) {
        return new S2CCensusResultPacket(buf.m_130066_(Outcome.class), buf.m_130136_(240), buf.m_130136_(1024));
    }

    public static void handle(S2CCensusResultPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onCensusResult(packet));
        ctx.get().setPacketHandled(true);
    }
}
