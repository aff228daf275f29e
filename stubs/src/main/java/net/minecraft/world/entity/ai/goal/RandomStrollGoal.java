/* Stand-in for Minecraft's RandomStrollGoal (1.20.1, SRG names): wander about; the stand-in runs no AI. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return false; }
}
