/* Stand-in for Minecraft's MoveTowardsRestrictionGoal (1.20.1, SRG names): walk back inside the home radius. */
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsRestrictionGoal extends Goal {
}
