/* Stand-in for Forge's PacketDistributor: who a packet goes to. */
package net.minecraftforge.network;

public class PacketDistributor<T> {
}
