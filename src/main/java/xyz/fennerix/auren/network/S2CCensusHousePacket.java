/*
 * Carries the census's reply about one asked-after house from server to client: the name as asked,
 * whether the census knows it, whether it still stands, and its recorded name and town of origin.
 * encode and decode handle the fields in one fixed order, with three strings around two booleans
 * and each string limited to 240. handle passes the decoded packet on to
 * ClientPacketHandlers.onCensusHouse.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/** The census's answer about an asked-after house. */
public final class S2CCensusHousePacket {

    public final String asked;
    public final boolean known;
    public final boolean stands;
    public final String name;
    public final String originTown;

    public S2CCensusHousePacket(String asked, boolean known, boolean stands, String name, String originTown) {
        this.asked = asked;
        this.known = known;
        this.stands = stands;
        this.name = name;
        this.originTown = originTown;
    }

    public static void encode(S2CCensusHousePacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.asked, 240);
        buf.writeBoolean(p.known);
        buf.writeBoolean(p.stands);
        buf.m_130072_(p.name, 240);
        buf.m_130072_(p.originTown, 240);
    }

    public static S2CCensusHousePacket decode(FriendlyByteBuf buf) {
        return new S2CCensusHousePacket(buf.m_130136_(240), buf.readBoolean(), buf.readBoolean(),
                buf.m_130136_(240), buf.m_130136_(240));
    }

    public static void handle(S2CCensusHousePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The client call is wrapped in a supplier of a supplier, so the client handler is only
        // reached when running on the client, while the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onCensusHouse(packet));
        ctx.get().setPacketHandled(true);
    }
}
