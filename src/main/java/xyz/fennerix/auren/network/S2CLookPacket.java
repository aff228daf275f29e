/*
 * Returns a player's look to the client, together with whether it was recorded, the face and hair
 * counts, the player's name, and the sheet url and hash. The look writes and reads itself through
 * Look.write and Look.read in the middle of the packet. The fields before and after it line up
 * only while those two methods stay symmetric. handle forwards the packet to
 * ClientPacketHandlers.onLook on the client.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.census.Look;
import xyz.fennerix.auren.client.ClientPacketHandlers;

/**
 * A look sent back to the player: whether it was recorded, the look itself,
 * the face and hair counts, the player's name, and the sheet's url and hash.
 */
public final class S2CLookPacket {

    public final boolean recorded;
    public final Look look;
    public final int faces;        // number of faces to choose from
    public final int hairs;        // number of hairstyles to choose from
    public final String name;      // the player's name
    public final String sheetUrl;
    public final String sheetHash;

    public S2CLookPacket(boolean recorded, Look look, int faces, int hairs,
                         String name, String sheetUrl, String sheetHash) {
        this.recorded = recorded;
        this.look = look;
        this.faces = faces;
        this.hairs = hairs;
        this.name = name;
        this.sheetUrl = sheetUrl;
        this.sheetHash = sheetHash;
    }

    public static void encode(S2CLookPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.recorded);
        p.look.write(buf);
        // Each count is sent as one byte and read back with readByte, which is signed, so a count
        // round-trips unchanged only from 0 to 127; a count of 200 would arrive as -56.
        buf.writeByte(p.faces);
        buf.writeByte(p.hairs);
        buf.m_130072_(p.name, 64);
        buf.m_130072_(p.sheetUrl, 512);
        buf.m_130072_(p.sheetHash, 64);
    }

    public static S2CLookPacket decode(FriendlyByteBuf buf) {
        // The arguments are evaluated left to right, which is what keeps these reads in the same
        // order encode used.
        return new S2CLookPacket(buf.readBoolean(), Look.read(buf), buf.readByte(), buf.readByte(),
                buf.m_130136_(64), buf.m_130136_(512), buf.m_130136_(64));
    }

    public static void handle(S2CLookPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onLook(packet));
        ctx.get().setPacketHandled(true);
    }
}
