/* Stand-in for Forge's NetworkRegistry: makes the mods' network channels. */
package net.minecraftforge.network;

public class NetworkRegistry {
}
