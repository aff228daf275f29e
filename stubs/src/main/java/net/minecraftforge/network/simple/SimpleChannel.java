/* Stand-in for Forge's SimpleChannel: each message is encoded, decoded and handled on the other side, in this one JVM; what the server sends is kept. */
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    /** One message sent to a player, kept in the order sent. */
    public record Sent(ServerPlayer to, Object message) {}

    private final Map<Class<?>, Message<?>> messages = new HashMap<>();
    public final ResourceLocation name;
    /** What the server sent, oldest first. */
    public final List<Sent> sent = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    private record Message<M>(int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    public class MessageBuilder<M> {
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private final NetworkDirection direction;
        private final int index;
        private final Class<M> type;

        MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public void add() { messages.put(type, new Message<>(index, direction, encoder, decoder, consumer)); }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, ServerPlayer sender, NetworkDirection direction) {
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null) throw new IllegalStateException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder().accept(message, buf);
        M decoded = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        m.consumer().accept(decoded, () -> ctx);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    /** To the target players: kept, then handled on the client side (which only a client run has). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.players()) {
            sent.add(new Sent(p, message));
            deliver(message, null, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    /** From the client to the server: the host's (first) player is the sender. */
    public <M> void sendToServer(M message) {
        var server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
        deliver(message, players.isEmpty() ? null : players.get(0), NetworkDirection.PLAY_TO_SERVER);
    }
}
