/* Stand-in for Minecraft's Fluids (1.20.1, SRG names): the vanilla fluids. */
package net.minecraft.world.level.material;

public class Fluids {
}
