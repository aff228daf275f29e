/* Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (1.20.1, SRG names): wander on land. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return false; }
}
