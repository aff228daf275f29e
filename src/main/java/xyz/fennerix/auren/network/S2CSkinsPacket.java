/*
 * Carries two maps, skins and capes, each keyed by player UUID, from server to client. encode
 * writes the skins map and then the capes map through write, and decode reads them back in the
 * same order through read. Both sides must therefore keep the same field order and the same string
 * limits. On the client, handle passes both maps to ClientSkins.accept.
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

import xyz.fennerix.auren.client.ClientSkins;

/**
 * Server -> client: skins and capes by player UUID, each as a URL, a hash and a slim flag,
 * at most 1024 entries per map.
 */
public final class S2CSkinsPacket {
    private static final int MAX = 1024;

    public record Skin(String url, String hash, boolean slim) {}

    public final Map<UUID, Skin> skins;
    public final Map<UUID, Skin> capes;

    public S2CSkinsPacket(Map<UUID, Skin> skins, Map<UUID, Skin> capes) {
        this.skins = skins;
        this.capes = capes;
    }

    private static void write(Map<UUID, Skin> map, FriendlyByteBuf buf) {
        // Entries beyond MAX are dropped. Which ones are kept depends on the map's iteration
        // order, and the count written always equals the number of entries that follow it.
        int n = Math.min(map.size(), MAX);
        buf.m_130130_(n);
        map.entrySet().stream().limit(n).forEach(e -> {
            buf.m_130077_(e.getKey());
            buf.m_130072_(e.getValue().url(), 512);
            buf.m_130072_(e.getValue().hash(), 64);
            buf.writeBoolean(e.getValue().slim());
        });
    }

    private static Map<UUID, Skin> read(FriendlyByteBuf buf) {
        // Each entry is read in the order write emits it: the UUID, the url up to 512, the hash up
        // to 64, then the slim flag. Changing one side without the other shifts every later field.
        int n = Math.min(buf.m_130242_(), MAX);
        var map = new HashMap<UUID, Skin>();
        for (int i = 0; i < n; i++) {
            map.put(buf.m_130259_(), new Skin(buf.m_130136_(512), buf.m_130136_(64), buf.readBoolean()));
        }
        return map;
    }

    public static void encode(S2CSkinsPacket p, FriendlyByteBuf buf) {
        write(p.skins, buf);
        write(p.capes, buf);
    }

    public static S2CSkinsPacket decode(FriendlyByteBuf buf) {
        return new S2CSkinsPacket(read(buf), read(buf));
    }

    public static void handle(S2CSkinsPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The nested lambda keeps the client-only ClientSkins class from being loaded when this
        // runs on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSkins.accept(p.skins, p.capes));
        // The packet is marked handled on both sides, even where the client branch did not run.
        ctx.get().setPacketHandled(true);
    }
}
