/* Stand-in for Forge's NetworkDirection: which way a packet travels. */
package net.minecraftforge.network;

public enum NetworkDirection {
}
