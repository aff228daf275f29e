/* Stand-in for Forge's SimpleChannel: a channel of numbered message kinds, encoded, decoded and handled in one JVM. */
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
