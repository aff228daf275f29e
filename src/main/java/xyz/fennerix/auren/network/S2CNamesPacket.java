/*
 * Ships the table of character names and colours, keyed by player UUID, to the client, where
 * handle passes the decoded map to ClientNames.accept. encode writes a count and then that many
 * groups of UUID, text and int colour. decode reads the same groups back into a fresh HashMap.
 */
package xyz.fennerix.auren.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientNames;

/**
 * The character names with their colours, keyed by player, handed to the
 * client's name table.
 */
public final class S2CNamesPacket {

    /** A name as text, with its colour. */
    public record Name(String text, int colour) {}

    private static final int MAX = 1024;

    public final Map<UUID, Name> names;

    public S2CNamesPacket(Map<UUID, Name> names) {
        this.names = names;
    }

    public static void encode(S2CNamesPacket p, FriendlyByteBuf buf) {
        // With more than 1024 names, only the first 1024 in the map's iteration order go out, and
        // the stream's limit makes the entries written match the count.
        int n = Math.min(p.names.size(), MAX);
        buf.m_130130_(n);
        p.names.entrySet().stream().limit(n).forEach(e -> {
            buf.m_130077_(e.getKey());
            buf.m_130072_(e.getValue().text(), 256);
            buf.writeInt(e.getValue().colour());
        });
    }

    public static S2CNamesPacket decode(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), MAX);
        // If the same UUID arrives twice, the later entry wins, because put replaces the earlier
        // one.
        Map<UUID, Name> names = new HashMap<>();
        for (int i = 0; i < n; i++) {
            names.put(buf.m_130259_(), new Name(buf.m_130136_(256), buf.readInt()));
        }
        return new S2CNamesPacket(names);
    }

    public static void handle(S2CNamesPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNames.accept(packet.names));
        ctx.get().setPacketHandled(true);
    }
}
