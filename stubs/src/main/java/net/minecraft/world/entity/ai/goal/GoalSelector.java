/* Stand-in for Minecraft's GoalSelector (1.20.1, SRG names): a mob's goals by priority, kept in order. */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    /** The goals added, in the order added. */
    public List<Goal> goals() { return goals; }

    /** addGoal */
    public void m_25352_(int priority, Goal goal) { goals.add(goal); }
}
