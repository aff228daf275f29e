/*
 * Sets up two play channels. CHANNEL carries Request messages from client to server and Snapshot
 * tags back, while GODS lets the server tell which clients have it. On the server, each request
 * must pass a per-player rate limit and checks on liveness, spectating, AurenApi.held, character
 * id and open menu before Actions.handle runs. The client supplies its character and menu through
 * the static suppliers and receives snapshots through the client consumer.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The mod's network channels: client requests to the server and snapshots back to the client.
 */
public final class Network {
    /**
     * Both sides must report exactly version "2", so a peer that lacks this channel or uses
     * another version fails the check.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("auren_wending", "main"), () -> "2", s -> "2".equals(s), s -> "2".equals(s));

    /** Optional channel; clients without it are still accepted. */
    public static final SimpleChannel GODS = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren_wending", "god"), () -> "1",
            NetworkRegistry.acceptMissingOr("1"), NetworkRegistry.acceptMissingOr("1"));

    /**
     * Returns false when f_8906_ is null; otherwise it asks GODS whether the remote side of that
     * connection has the channel.
     */
    public static boolean understandsGods(ServerPlayer p) {
        return p.f_8906_ != null && GODS.isRemotePresent(p.f_8906_.f_9742_);
    }

    /** Client-side sources for the character id and open menu id sent with each request. */
    public static Supplier<String> clientCharacter = () -> "";
    /**
     * The client sends -1 as its menu until it replaces this supplier.
     */
    public static IntSupplier clientMenu = () -> -1;

    public record Request(String action, String argument, BlockPos pos,
                          String character, int menu) {}

    public record Snapshot(CompoundTag data) {}

    /** Client-side handler for incoming snapshots. */
    public static Consumer<CompoundTag> client = t -> {};

    /**
     * Holds the server tick of each player's last accepted request, keyed by UUID. Entries stay
     * until clear removes them.
     */
    private static final Map<UUID, Long> last = new HashMap<>();

    public static void init() {
        // The field order and string limits must match exactly between encoder and decoder: action
        // up to 32, argument up to 256, position, character up to 64, then menu.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((m, b) -> {
                    b.m_130072_(m.action, 32);
                    b.m_130072_(m.argument, 256);
                    b.m_130064_(m.pos);
                    b.m_130072_(m.character, 64);
                    b.m_130130_(m.menu);
                }).decoder(b -> new Request(b.m_130136_(32), b.m_130136_(256), b.m_130135_(), b.m_130136_(64), b.m_130242_()))
                .consumerMainThread((m, ctx) -> {
                    ServerPlayer p = ctx.get().getSender();
                    if (p == null) return;
                    /* at most one accepted request every 4 server ticks per player */
                    long now = p.f_8924_.m_129921_();
                    // A missing entry defaults to -100, so a player's first request passes. If one
                    // is accepted at tick 10, a request at tick 13 is dropped (13 - 10 = 3 < 4)
                    // and one at tick 14 goes through.
                    long prev = last.getOrDefault(p.m_20148_(), -100L);
                    if (now - prev < 4) return;
                    // The tick is stored before the remaining checks run, so a request those
                    // checks reject still uses up the four-tick window.
                    last.put(p.m_20148_(), now);
                    // A player without a character id is compared as "", which is the same value
                    // the default clientCharacter sends.
                    if (!p.m_6084_() || p.m_5833_() /* spectators are ignored */
                            || AurenApi.held(p.m_20148_())) return;
                    /* drop requests sent for a different character than the current one */
                    if (!Objects.equals(Mana.id(p) == null ? "" : Mana.id(p), m.character)) return;
                    /* previews and confirmations must come from the currently open menu */
                    if ((m.action.equals("preview") || m.action.equals("confirm"))
                            && p.f_36096_.f_38840_ != m.menu) return;
                    // Only an IllegalArgumentException from Actions.handle becomes a message shown
                    // to the player through m_5661_; other exceptions are not caught here.
                    try {
                        Actions.handle(p, m);
                    } catch (IllegalArgumentException e) {
                        p.m_5661_(Component.m_237113_(e.getMessage()), true);
                    }
                }).add();

        CHANNEL.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> b.m_130079_(m.data))
                .decoder(b -> new Snapshot(b.m_130260_()))
                .consumerMainThread((m, ctx) -> {
                    // A null tag never reaches the client handler.
                    if (m.data != null) client.accept(m.data);
                }).add();
    }

    /** Sends a snapshot to one player. */
    public static void send(ServerPlayer p, CompoundTag tag) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Snapshot(tag));
    }
    /**
     * Removes a player's rate-limit entry, so their next request is accepted whatever its timing.
     */
    public static void clear(UUID id) { last.remove(id); }

    /** Client → server request; the server validates everything itself. */
    public static void request(String action, String arg, BlockPos pos) {
        // Every request carries the character and menu currently returned by the client suppliers.
        CHANNEL.sendToServer(new Request(action, arg, pos, clientCharacter.get(), clientMenu.getAsInt()));
    }
}
