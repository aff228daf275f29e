/* Stand-in for Minecraft's GoalSelector (1.20.1, SRG names): a mob's goals by priority. */
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
