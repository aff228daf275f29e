/* Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (1.20.1, SRG names): wander on land. */
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends Goal {
}
