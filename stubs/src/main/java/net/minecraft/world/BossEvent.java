/* Stand-in for Minecraft's BossEvent (1.20.1, SRG names): a boss bar. */
package net.minecraft.world;

public abstract class BossEvent {
}
