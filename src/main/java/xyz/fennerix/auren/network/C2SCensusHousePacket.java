/*
 * Carries a typed house name from client to server, where CensusService.lookUpHouse runs the
 * search for the sending player.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.census.CensusService;

/** The hand-entry search: a house name typed in, looked up on the server. */
public final class C2SCensusHousePacket {
    public final String name;

    public C2SCensusHousePacket(String name) {
        this.name = name;
    }

    public static void encode(C2SCensusHousePacket p, FriendlyByteBuf buf) {
        // The cap of 240 must match the one in decode, or the two sides disagree on the longest
        // name accepted.
        buf.m_130072_(p.name, 240);
    }

    public static C2SCensusHousePacket decode(FriendlyByteBuf buf) {
        return new C2SCensusHousePacket(buf.m_130136_(240));
    }

    public static void handle(C2SCensusHousePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Marked handled before the null check, so a packet without a sender is still consumed and
        // simply ignored.
        ctx.get().setPacketHandled(true);
        if (sender != null) {
            CensusService.lookUpHouse(sender, packet.name);
        }
    }
}
