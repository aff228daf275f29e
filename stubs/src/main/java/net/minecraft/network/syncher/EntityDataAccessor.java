/* Stand-in for Minecraft's EntityDataAccessor (1.20.1, SRG names): a key into an entity's synced data. */
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
