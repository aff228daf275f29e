/*
 * Carries show effects from server to players, and one completion report back, over a single
 * versioned Forge channel. init() registers both message types and must run before anything is
 * sent. The effect builders assemble a CompoundTag with an fx discriminator and hand it to send,
 * which wraps it in a Packet for one player. On the client the decoded tag goes, on the main
 * thread, to whatever Consumer is installed in client. Done reports are parsed as namespace:name
 * and routed to the listener stored by onDone for that namespace.
 */
package xyz.fennerix.auren.show;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The show's player-facing wire. Visual effects (title cards, boss bars, sky signs, cinematics) ride one
 * channel ({@code auren:show}) as short CompoundTag packets that the installed {@link #client} sink applies.
 *
 * <p>Client→server carries exactly one packet, {@link Done} ("cinematic {@code id} finished on my
 * screen"). {@link #onDone} registers the listeners per namespace.
 *
 * <p>Effect tags: {@code fx:"cinematic", id, params{}, skippable}, {@code fx:"title", key, strike},
 * {@code fx:"bossbar", bar, style, notches[]}, {@code fx:"sky", kind, colour, ticks}.
 */
public final class Show {

    public static final Logger LOG = LoggerFactory.getLogger("auren-show");
    public static final String PROTOCOL = "1";
    /**
     * Both sides must report the exact string PROTOCOL, and a peer offering any other version
     * string is refused by the two equals checks.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("auren", "show"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    /** The wire packet. */
    public record Packet(CompoundTag data) {}

    /** Client → server: cinematic {@code id} finished on the sender's screen. */
    public record Done(String cinematic) {}

    /** The client effect sink; a no-op until one is installed. */
    public static Consumer<CompoundTag> client = t -> {};

    /**
     * Holds one listener per namespace, so registering the same namespace again replaces the
     * earlier listener instead of adding a second.
     */
    private static final Map<String, BiConsumer<ServerPlayer, String>> DONE = new HashMap<>();

    /**
     * Discriminators 0 and 1 identify the two messages on the wire, so the ids must match on
     * client and server.
     */
    public static void init() {
        CHANNEL.messageBuilder(Packet.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> b.m_130079_(m.data))
                .decoder(b -> new Packet(b.m_130260_()))
                .consumerMainThread((m, ctx) -> { if (m.data != null) client.accept(m.data); })
                .add();
        // The same 128 bound is passed to both the writer and the reader of the cinematic string.
        CHANNEL.messageBuilder(Done.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((m, b) -> b.m_130072_(m.cinematic, 128))
                .decoder(b -> new Done(b.m_130136_(128)))
                .consumerMainThread((m, ctx) -> {
                    ServerPlayer p = ctx.get().getSender();
                    // A string that does not parse yields null here and is dropped by the check
                    // below. An id with no namespace is parsed under the library's default
                    // namespace and reaches that namespace's listener.
                    ResourceLocation id = ResourceLocation.m_135820_(m.cinematic);
                    if (p == null || id == null) return; // client payload is untrusted
                    BiConsumer<ServerPlayer, String> cb = DONE.get(id.m_135827_());
                    // For example, a report of "auren:intro" looks up the "auren" listener and
                    // calls it with the player and "intro". A namespace with no listener is
                    // ignored.
                    if (cb != null) cb.accept(p, id.m_135815_());
                }).add();
    }

    /**
     * Register a completion listener for a namespace's cinematics: {@code listener.accept(player, name)} when
     * a client reports cinematic {@code <namespace>:<name>} done.
     */
    public static void onDone(String namespace, BiConsumer<ServerPlayer, String> listener) {
        DONE.put(namespace, listener);
    }

    public static void send(ServerPlayer p, CompoundTag t) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Packet(t));
    }

    /** Send to every player within {@code radius} blocks of {@code at} (default: sixty-four). */
    public static void near(ServerLevel level, Vec3 at, CompoundTag t) { near(level, at, 64, t); }

    public static void near(ServerLevel level, Vec3 at, double radius, CompoundTag t) {
        // Compares squared distances so no square root is needed. A radius of 64 gives r2 4096, so
        // a player 50 blocks away (2500) receives the effect, while one exactly 64 away does not
        // because the test is strict.
        double r2 = radius * radius;
        for (ServerPlayer p : level.m_6907_()) if (p.m_20238_(at) < r2) send(p, t);
    }

    // --- convenience builders for the common effect tags ---

    /** A cinematic on one screen. */
    public static void cinematic(ServerPlayer p, ResourceLocation id, java.util.Map<String, String> params,
                                 boolean skippable) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "cinematic");
        t.m_128359_("id", id.toString());
        t.m_128379_("skippable", skippable);
        CompoundTag ps = new CompoundTag();
        // Each parameter becomes a string entry of the nested params compound, and an empty map
        // still sends an empty params tag.
        params.forEach(ps::m_128359_);
        t.m_128365_("params", ps);
        send(p, t);
    }

    /** A title card on one screen. */
    public static void titleCard(ServerPlayer p, String key, boolean strike) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "title");
        t.m_128359_("key", key);
        t.m_128379_("strike", strike);
        send(p, t);
    }

    /** A notched boss bar to one player. */
    public static void bossBar(ServerPlayer p, UUID bar, String style, float[] notches) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "bossbar");
        t.m_128362_("bar", bar);
        t.m_128359_("style", style);
        ListTag list = new ListTag();
        // The notches keep the array's order as a list of float tags, and an empty array sends an
        // empty list.
        for (float n : notches) list.add(FloatTag.m_128566_(n));
        t.m_128365_("notches", list);
        send(p, t);
    }

    /** A sky sign over the server, lasting {@code seconds} (clamped to 1 s .. 2 min). */
    public static void skySign(MinecraftServer server, String kind, int colour, int seconds) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "sky");
        t.m_128359_("kind", kind);
        t.m_128405_("colour", colour);
        // Seconds become ticks at twenty per second, then clamp into 20..2400. For example, 0 or a
        // negative value gives 20, 5 gives 100, and 200 gives 4000, which is cut to 2400.
        t.m_128405_("ticks", Math.max(20, Math.min(2400, seconds * 20)));
        // The whole server sees it.
        for (ServerPlayer p : server.m_6846_().m_11314_()) send(p, t);
    }

    private Show() {}
}
