/* Stand-in for Minecraft's EntityDataSerializers (1.20.1, SRG names): the kinds of synced entity data. */
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
