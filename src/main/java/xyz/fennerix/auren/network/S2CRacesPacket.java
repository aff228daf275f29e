/*
 * Pushes players' race keys to the client as a map from UUID to string, along with a replace flag;
 * handle passes the whole packet to ClientRaces.apply on the client. encode writes the flag, the
 * clamped count, and then up to 1024 UUID and string pairs with limit 32. decode mirrors that
 * order into a new HashMap.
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

import xyz.fennerix.auren.client.ClientRaces;

/** Players' races pushed to the client, keyed by player. */
public final class S2CRacesPacket {

    private static final int MAX = 1024;

    public final boolean replace;
    public final Map<UUID, String> races;

    public S2CRacesPacket(boolean replace, Map<UUID, String> races) {
        this.replace = replace;
        this.races = races;
    }

    public static void encode(S2CRacesPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.replace);
        buf.m_130130_(Math.min(MAX, p.races.size()));
        int n = 0;
        for (Map.Entry<UUID, String> e : p.races.entrySet()) {
            // n counts the entries already written, so the loop stops after the 1024th and the
            // pairs sent always match the count written above; with 1500 entries, 1024 go out.
            if (n++ >= MAX) break;
            buf.m_130077_(e.getKey());
            buf.m_130072_(e.getValue(), 32);
        }
    }

    public static S2CRacesPacket decode(FriendlyByteBuf buf) {
        boolean replace = buf.readBoolean();
        // Clamped on read as well, so no more than 1024 pairs are read whatever count arrives.
        int count = Math.min(MAX, buf.m_130242_());
        Map<UUID, String> m = new HashMap<>();
        for (int i = 0; i < count; i++) m.put(buf.m_130259_(), buf.m_130136_(32));
        return new S2CRacesPacket(replace, m);
    }

    public static void handle(S2CRacesPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientRaces.apply(packet));
        ctx.get().setPacketHandled(true);
    }
}
