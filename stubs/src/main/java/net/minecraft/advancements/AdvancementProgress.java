/* Stand-in for Minecraft's AdvancementProgress (1.20.1, SRG names): a player's progress on one advancement. */
package net.minecraft.advancements;

public class AdvancementProgress {
}
