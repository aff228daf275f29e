/* Stand-in for Forge's Capability: a kind of capability. */
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
