/* Stand-in for Forge's SimpleChannel: messages by discriminator, encoded, decoded and handled on the other side within this one JVM. */
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    /** The client's player in a client run (its id): whom sendToServer speaks for. */
    public static volatile UUID clientPlayer;

    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    public final ResourceLocation name;
    /** What the server sent, oldest first, each as the client decoded it. */
    public final List<Sent> sent = new java.util.concurrent.CopyOnWriteArrayList<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    /** One message sent to a player. */
    public record Sent(ServerPlayer to, Object message) {}

    private record Message<M>(Class<M> type, int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    /** Builds one message kind. */
    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public void add() {
            if (byId.containsKey(id) || byClass.containsKey(type)) throw new IllegalStateException("Message " + type + " or id " + id + " registered twice on " + name);
            Message<M> m = new Message<>(type, id, direction, encoder, decoder, handler);
            byClass.put(type, m);
            byId.put(id, m);
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { this.handler = handler; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
    }

    /** Whether the other side has this channel: in the one-JVM host it always does. */
    public boolean isRemotePresent(net.minecraft.network.Connection connection) { return true; }

    /** Encodes with its discriminator, decodes as the other side would, checks the direction. */
    @SuppressWarnings("unchecked")
    private <M> Object travel(M msg, NetworkDirection way) {
        Message<M> m = (Message<M>) byClass.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass() + " on " + name);
        if (m.direction != way) throw new IllegalStateException(msg.getClass().getSimpleName() + " may not go " + way);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(m.id);
        m.encoder.accept(msg, buf);
        Message<?> other = byId.get(buf.m_130242_());
        Object out = other.decoder.apply(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException(buf.readableBytes() + " bytes left over decoding " + msg.getClass().getSimpleName());
        return out;
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(Object msg, NetworkDirection way, ServerPlayer sender) {
        Message<M> m = (Message<M>) byClass.get(msg.getClass());
        NetworkEvent.Context context = new NetworkEvent.Context(way, sender);
        m.handler.accept((M) msg, () -> context);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    /** A message from the client's player to the server, handled with that player as the sender. */
    public void receive(ServerPlayer sender, Object msg) {
        handle(travel(msg, NetworkDirection.PLAY_TO_SERVER), NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** To clients: each one decodes it; in a client run the client's player handles it too. */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        for (ServerPlayer p : target.players()) {
            Object got = travel(msg, NetworkDirection.PLAY_TO_CLIENT);
            sent.add(new Sent(p, got));
            if (FMLEnvironment.dist.isClient() && p.m_20148_().equals(clientPlayer)) handle(got, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** From the client's player to the server. */
    public <M> void sendToServer(M msg) {
        var server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null || clientPlayer == null ? null : server.m_6846_().m_11259_(clientPlayer);
        if (sender != null) receive(sender, msg);
    }
}
