/* Stand-in for Minecraft's Connection (1.20.1, SRG names): a player's network connection, a netty handler on a channel. */
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Object> {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Object packet) {}

    /** getReceiving */
    public PacketFlow m_178313_() { return receiving; }
}
