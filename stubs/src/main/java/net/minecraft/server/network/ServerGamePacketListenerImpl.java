/* Stand-in for Minecraft's ServerGamePacketListenerImpl (1.20.1, SRG names): a player's connection; disconnecting logs the player out. */
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer f_9743_;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    /** Why the player was disconnected, or null while connected. */
    public Component disconnectReason() { return disconnectReason; }

    /** disconnect: the player is logged out (PlayerLoggedOutEvent) and leaves the server. */
    public void m_9942_(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f_9743_));
        f_9743_.f_8924_.m_6846_().remove(f_9743_);
        f_9743_.m_284548_().removePlayer(f_9743_);
    }
}
