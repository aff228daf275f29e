/*
 * Carries seven float values from server to client and passes them to ClientAmbient.received.
 * encode and decode must keep the same field order. On a side that is not a client, handle only
 * marks the packet handled.
 */
package xyz.fennerix.storms.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.storms.client.ClientAmbient;

public record AmbientPacket(float sea, float windX, float windZ,
                            float push, float sway, float fog, float omen) {

    public static void encode(AmbientPacket p, FriendlyByteBuf b) {
        b.writeFloat(p.sea);
        b.writeFloat(p.windX);
        b.writeFloat(p.windZ);
        b.writeFloat(p.push);
        b.writeFloat(p.sway);
        b.writeFloat(p.fog);
        b.writeFloat(p.omen);
    }

    public static AmbientPacket decode(FriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the seven reads fill sea through
        // omen in exactly the order encode wrote them.
        return new AmbientPacket(b.readFloat(), b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
    }

    public static void handle(AmbientPacket p, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAmbient.received(p));
        ctx.get().setPacketHandled(true);
    }
}
