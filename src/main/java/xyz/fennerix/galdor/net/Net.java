/*
 * The mod's one network channel, client to server only. Key carries a pressed keypad slot: 1 and 2
 * use the lineage's arts, 3 to 5 the patron's gifts, as /galdor admin use does. Deal carries a
 * choice made on a god's dialogue screen (the echo's id, the action and its index) to
 * Dealings.choose. register must run before either flows; the channel only connects to peers
 * that report the same PROTOCOL string.
 */
package xyz.fennerix.galdor.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.fennerix.galdor.Arts;
import xyz.fennerix.galdor.Patrons;
import xyz.fennerix.galdor.gods.Dealings;

/** The galdor protocol: the keys and the dealings. */
public final class Net {
    private Net() {}

    /** Wire format version; both sides must report exactly this value. */
    public static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren_galdor", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /** Client → server: keypad slot 1..5 was pressed. */
    public record Key(int slot) {
        static void encode(Key k, FriendlyByteBuf b) { b.m_130130_(k.slot); }
        static Key decode(FriendlyByteBuf b) { return new Key(b.m_130242_()); }
        static void handle(Key k, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null || k.slot < 1 || k.slot > 5) return;
            if (k.slot <= 2) Arts.use(p, k.slot); else Patrons.use(p, k.slot);
        }
    }

    /** Client → server: a choice on a god's dialogue screen. */
    public record Deal(int echoId, String action, int index) {
        static void encode(Deal d, FriendlyByteBuf b) {
            b.m_130130_(d.echoId);
            b.m_130072_(d.action, 32);
            b.m_130130_(d.index);
        }
        static Deal decode(FriendlyByteBuf b) {
            return new Deal(b.m_130242_(), b.m_130136_(32), b.m_130242_());
        }
        static void handle(Deal d, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p != null) Dealings.choose(p, d.echoId, d.action, d.index);
        }
    }

    public static void register() {
        // Discriminators come from call order: Key 0, Deal 1.
        int id = 0;
        CHANNEL.messageBuilder(Key.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Key::encode).decoder(Key::decode)
                .consumerMainThread(Key::handle).add();
        CHANNEL.messageBuilder(Deal.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Deal::encode).decoder(Deal::decode)
                .consumerMainThread(Deal::handle).add();
    }
}
