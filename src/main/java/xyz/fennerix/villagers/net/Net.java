/*
 * The villagers' one network channel. register binds the two messages in a fixed order: C2SAction
 * (client to server, a talk button pressed) and S2CTalk (server to client, the talk panel's state).
 * Both are handled on the receiving side's main thread, since they touch entities and screens.
 * send hands an S2CTalk to one player.
 */
package xyz.fennerix.villagers.net;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Net {
    private Net() {}

    /** Wire format version; both sides must report exactly this value. */
    public static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren_villagers", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    public static void register() {
        // Discriminators come from call order: C2SAction 0, S2CTalk 1.
        int id = 0;
        CHANNEL.messageBuilder(C2SAction.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SAction::encode).decoder(C2SAction::decode)
                .consumerMainThread(C2SAction::handle).add();
        CHANNEL.messageBuilder(S2CTalk.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CTalk::encode).decoder(S2CTalk::decode)
                .consumerMainThread(S2CTalk::handle).add();
    }

    /** Sends the talk panel's state to one player. */
    public static void send(ServerPlayer player, S2CTalk msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}
