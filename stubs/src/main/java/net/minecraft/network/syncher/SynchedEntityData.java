/* Stand-in for Minecraft's SynchedEntityData (1.20.1, SRG names): an entity's synced values, kept in a map. */
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
