/*
 * Carries five text fields describing a player's current character from server to client, where
 * RealmFiles.card receives them. AurenNetwork.pushCard fills it, putting empty strings in any
 * field it lacks.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.menu.RealmFiles;

/** S2CCardPacket — send a player their current character as text. */
public final class S2CCardPacket {
    public final String name;
    public final String house;
    public final String burh;
    public final String blood;
    public final String standing;

    public S2CCardPacket(String name, String house, String burh, String blood, String standing) {
        this.name = name;
        this.house = house;
        this.burh = burh;
        this.blood = blood;
        this.standing = standing;
    }

    public static void encode(S2CCardPacket p, FriendlyByteBuf buf) {
        // The caps are 128 for name and house, 64 for burh, 16 for blood and 32 for standing.
        // decode reads the fields in this same order with the same caps.
        buf.m_130072_(p.name, 128);
        buf.m_130072_(p.house, 128);
        buf.m_130072_(p.burh, 64);
        buf.m_130072_(p.blood, 16);
        buf.m_130072_(p.standing, 32);
    }

    public static S2CCardPacket decode(FriendlyByteBuf buf) {
        return new S2CCardPacket(buf.m_130136_(128), buf.m_130136_(128),
                buf.m_130136_(64), buf.m_130136_(16), buf.m_130136_(32));
    }

    public static void handle(S2CCardPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Through the nested supplier, RealmFiles is referenced only when running on the client
        // distribution, so a dedicated server never loads that class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RealmFiles.card(
                        p.name, p.house, p.burh, p.blood, p.standing));
        ctx.get().setPacketHandled(true);
    }
}
