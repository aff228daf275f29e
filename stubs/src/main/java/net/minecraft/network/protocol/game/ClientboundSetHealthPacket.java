/* Stand-in for Minecraft's ClientboundSetHealthPacket: the health, food and saturation a client shows. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<Object> {}
