/*
 * Reports the result of a claim to the client as an Outcome and a who string, limited to 256 on
 * both write and read. The outcome is written first and read first. handle forwards the decoded
 * packet to ClientPacketHandlers.onClaimResult only when running on the client, and marks it
 * handled.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/** The outcome of a claim submission. */
public final class S2CClaimResultPacket {

    public enum Outcome {
        CHECKING, LINKED, INVALID_CODE, RATE_LIMITED, NOT_CONFIGURED, MISCONFIGURED, NAME_REJECTED, REFUSED, UNREACHABLE;

        /** Anything but checking or linked is an error. */
        public boolean isError() {
            // Because only the two non-errors are listed, INVALID_CODE through UNREACHABLE, and
            // any new constant, all return true.
            return this != CHECKING && this != LINKED;
        }
    }

    public final Outcome outcome;
    public final String who;

    public S2CClaimResultPacket(Outcome outcome, String who) {
        this.outcome = outcome;
        this.who = who;
    }

    public static void encode(S2CClaimResultPacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.outcome);
        buf.m_130072_(p.who, 256);
    }

    public static S2CClaimResultPacket decode(FriendlyByteBuf buf) {
        return new S2CClaimResultPacket(buf.m_130066_(Outcome.class), buf.m_130136_(256));
    }

    public static void handle(S2CClaimResultPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onClaimResult(packet));
        ctx.get().setPacketHandled(true);
    }
}
