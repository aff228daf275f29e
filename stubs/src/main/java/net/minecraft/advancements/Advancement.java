/* Stand-in for Minecraft's Advancement (1.20.1, SRG names): an advancement loaded from data, with its criteria. */
package net.minecraft.advancements;

public class Advancement {
}
