/*
 * Sends the kin check's verdict to the client: a state string, up to 24 nearby kindred, and a
 * message. encode writes the count before the entries. decode reads that count back, clamps it to
 * 24 again, and reads that many groups of UUID, name, house and sameHouse before the trailing
 * message. handle forwards the packet to ClientPacketHandlers.onKin on the client.
 */
package xyz.fennerix.auren.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/** The kin check's verdict, with the kindred standing nearby. */
public final class S2CKinPacket {

    /** One kindred soul standing near the asker. */
    public record Near(UUID player, String name, String house, boolean sameHouse) {}

    public final String state;
    public final List<Near> near;   // kindred standing nearby; empty = none in sight
    public final String message;

    public S2CKinPacket(String state, List<Near> near, String message) {
        this.state = state;
        this.near = near;
        this.message = message;
    }

    public static void encode(S2CKinPacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.state, 32000);
        // Only the first 24 of a longer list go out, and the count written is the clamped one, so
        // it always matches the entries that follow; with 30 near, n is 24.
        int n = Math.min(p.near.size(), 24);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Near e = p.near.get(i);
            buf.m_130077_(e.player());
            buf.m_130072_(e.name(), 120);
            buf.m_130072_(e.house(), 80);
            buf.writeBoolean(e.sameHouse());
        }
        buf.m_130072_(p.message, 300);
    }

    public static S2CKinPacket decode(FriendlyByteBuf buf) {
        String state = buf.m_130136_(32000);
        // Clamped again on read, so at most 24 entries are built whatever count arrives.
        int n = Math.min(buf.m_130242_(), 24);
        List<Near> near = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Java evaluates the constructor arguments left to right, which keeps these reads in
            // the order encode wrote UUID, name, house and flag.
            near.add(new Near(buf.m_130259_(), buf.m_130136_(120), buf.m_130136_(80), buf.readBoolean()));
        }
        return new S2CKinPacket(state, near, buf.m_130136_(300));
    }

    public static void handle(S2CKinPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onKin(packet));
        ctx.get().setPacketHandled(true);
    }
}
