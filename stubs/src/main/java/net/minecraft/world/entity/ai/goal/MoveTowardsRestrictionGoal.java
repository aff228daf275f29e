/* Stand-in for Minecraft's MoveTowardsRestrictionGoal (1.20.1, SRG names): walk back inside the home radius. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    protected final PathfinderMob mob;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return false; }
}
