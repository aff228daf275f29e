/* Stand-in for Minecraft's FloatGoal (1.20.1, SRG names): swim up in water. */
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}
