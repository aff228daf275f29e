/* Stand-in for Minecraft's EntityDataAccessor (1.20.1, SRG names): a key into an entity's synced data, with its serializer. */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
