/*
 * Defines the radar feature's one network channel and its exchanges. A client sends an empty
 * Request, and the server answers that player with a RadarPacket from Radar.build. Open tells a
 * client the tier, upgrade offer, price and owner, and an empty Upgrade asks the server to act
 * through RadarAccess. register must run before any of these messages flow. The channel only
 * connects to peers that report the same PROTOCOL string.
 */
package xyz.fennerix.storms.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.fennerix.storms.Radar;
import xyz.fennerix.storms.client.ClientRadar;
import xyz.fennerix.storms.radar.RadarAccess;

/** The radar protocol: every packet, both ways. */
public final class RadarNet {
    private RadarNet() {}

    /** Wire format version; both sides must report exactly this value. */
    public static final String PROTOCOL = "5";

    /**
     * Both acceptance predicates compare with equals, so a peer that reports any other version
     * string is refused. Changing the message list or any field order therefore calls for a new
     * PROTOCOL value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren_storms", "main"),
            () -> PROTOCOL, v -> PROTOCOL.equals(v), v -> PROTOCOL.equals(v));

    /** Client → server: send me a radar snapshot. */
    public record Request() {
        static void encode(Request r, FriendlyByteBuf b) {}
        static Request decode(FriendlyByteBuf b) { return new Request(); }
        /**
         * The null check skips the reply when the context carries no sending player. The reply
         * goes to that player alone.
         */
        static void handle(Request r, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p != null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), Radar.build(p));
        }
    }

    /** Server → client: radar tier, upgrade offer and price, and the terminal's owner. */
    public record Open(int tier, boolean canUpgrade, int price, String owner) {
        /**
         * decode reads tier, canUpgrade, price and owner in this same order and passes the same 64
         * argument, so any change here must be mirrored there.
         */
        static void encode(Open r, FriendlyByteBuf b) {
            b.m_130130_(r.tier);
            b.writeBoolean(r.canUpgrade);
            b.m_130130_(r.price);
            b.m_130072_(r.owner, 64);
        }
        static Open decode(FriendlyByteBuf b) {
            return new Open(b.m_130242_(), b.readBoolean(), b.m_130242_(), b.m_130136_(64));
        }
        static void handle(Open r, Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRadar.open(r));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: upgrade the radar. */
    public record Upgrade() {
        static void encode(Upgrade r, FriendlyByteBuf b) {}
        static Upgrade decode(FriendlyByteBuf b) { return new Upgrade(); }
        /**
         * Upgrade carries no data, so the server decides what to upgrade from the sending player
         * alone.
         */
        static void handle(Upgrade r, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p != null) RadarAccess.upgrade(p);
        }
    }

    public static void register() {
        // Discriminators come from call order: Request 0, RadarPacket 1, Open 2, Upgrade 3,
        // AmbientPacket 4. Both sides must register in this same order, and inserting or
        // reordering an entry shifts the ids of every later message.
        int id = 0;
        CHANNEL.messageBuilder(Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Request::encode).decoder(Request::decode)
                .consumerMainThread(Request::handle).add();
        CHANNEL.messageBuilder(RadarPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RadarPacket::encode).decoder(RadarPacket::decode)
                .consumerMainThread(RadarPacket::handle).add();
        CHANNEL.messageBuilder(Open.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Open::encode).decoder(Open::decode)
                .consumerMainThread(Open::handle).add();
        CHANNEL.messageBuilder(Upgrade.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Upgrade::encode).decoder(Upgrade::decode)
                .consumerMainThread(Upgrade::handle).add();
        CHANNEL.messageBuilder(AmbientPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AmbientPacket::encode).decoder(AmbientPacket::decode)
                .consumerMainThread(AmbientPacket::handle).add();
    }
}
