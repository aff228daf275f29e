/* Stand-in for Minecraft's ServerGamePacketListenerImpl (1.20.1, SRG names): a player's connection; what it is sent is kept. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    /** What the player was sent, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();

    /** send */
    public void m_9829_(Packet<?> packet) { sent.add(packet); }
}
