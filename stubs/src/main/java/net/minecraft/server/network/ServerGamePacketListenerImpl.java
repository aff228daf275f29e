/* Stand-in for Minecraft's ServerGamePacketListenerImpl (1.20.1, SRG names): the server's end of a player's connection. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerGamePacketListenerImpl {
    private Component disconnectReason;
    /** connection */
    public final Connection f_9742_;
    /** player */
    public final ServerPlayer f_9743_;

    /** What the player was sent, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** teleport */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }

    /** send */
    public void m_9829_(Packet<?> packet) { sent.add(packet); }

    /** disconnect: the player is told why, marked gone and logged out (PlayerLoggedOutEvent, off the player list). */
    public void m_9942_(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        f_9743_.m_213846_(reason);
        f_9743_.setDisconnected();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(f_9743_));
        f_9743_.f_8924_.m_6846_().m_11286_(f_9743_);
    }


    public ServerGamePacketListenerImpl(ServerPlayer player) { this(new Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND), player); }

    /** Why the player was disconnected, or null while connected. */
    public Component disconnectReason() { return disconnectReason; }
}
