/* Stand-in for Minecraft's PacketFlow (1.20.1): which way packets go. */
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
