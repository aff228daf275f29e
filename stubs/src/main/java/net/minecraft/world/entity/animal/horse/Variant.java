/* Stand-in for Minecraft's Variant (1.20.1, SRG names): horse coat colours. */
package net.minecraft.world.entity.animal.horse;

public enum Variant {
}
