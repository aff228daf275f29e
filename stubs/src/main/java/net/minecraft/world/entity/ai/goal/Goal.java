/* Stand-in for Minecraft's Goal (1.20.1, SRG names): one thing a mob's AI may do. */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
