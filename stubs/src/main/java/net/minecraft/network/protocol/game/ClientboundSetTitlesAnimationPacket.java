/* Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: how long a title fades in, stays and fades out. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<Object> {}
