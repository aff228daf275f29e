/* Stand-in for Minecraft's EntityDataSerializer (1.20.1): a kind of synced entity value; the stand-in keeps values as they are. */
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
