/*
 * Delivers a page to the client as a kind string with limit 40 and a JSON body with limit 120,000,
 * written and read in that order. handle gives both to Pages.take on the client without parsing
 * the JSON here.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.Pages;

/** Server → client: a page of the given kind, as JSON. */
public final class S2CPagePacket {

    public final String kind;
    public final String json;

    public S2CPagePacket(String kind, String json) {
        this.kind = kind;
        this.json = json;
    }

    public static void encode(S2CPagePacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.kind, 40);
        buf.m_130072_(p.json, 120_000);
    }

    public static S2CPagePacket decode(FriendlyByteBuf buf) {
        return new S2CPagePacket(buf.m_130136_(40), buf.m_130136_(120_000));
    }

    public static void handle(S2CPagePacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Pages.take(packet.kind, packet.json));
        ctx.get().setPacketHandled(true);
    }
}
