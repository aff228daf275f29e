/*
 * Carries a page message from client to server, made of a short kind string and a JSON body, for
 * Pages.onPacket.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.pages.Pages;

/** A page message from the client: a kind and its JSON body, handed to
 *  {@link Pages} on the server. */
public final class C2SPagePacket {
    public final String kind;
    public final String json;

    public C2SPagePacket(String kind, String json) {
        this.kind = kind;
        this.json = json;
    }

    public static void encode(C2SPagePacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.kind, 40);
        // The kind is capped at 40 and the body at 12000, and decode reads them with the same caps
        // in the same order.
        buf.m_130072_(p.json, 12000);
    }

    public static C2SPagePacket decode(FriendlyByteBuf buf) {
        return new C2SPagePacket(buf.m_130136_(40), buf.m_130136_(12000));
    }

    public static void handle(C2SPagePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Handled on the server thread.
        if (player != null) {
            // The lambda captures player and packet, so the deferred call uses the values read
            // here.
            ctx.get().enqueueWork(() -> Pages.onPacket(player, packet.kind, packet.json));
        }
        // Set whether or not a sender was present, so a packet without a sender is consumed with
        // no effect.
        ctx.get().setPacketHandled(true);
    }
}
