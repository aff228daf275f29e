/* Stand-in for Minecraft's LookAtPlayerGoal (1.20.1, SRG names): look at a near player. */
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
}
