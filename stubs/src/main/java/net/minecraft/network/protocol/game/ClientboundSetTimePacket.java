/* Stand-in for Minecraft's ClientboundSetTimePacket: the game time and time of day a client shows. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) implements Packet<Object> {}
