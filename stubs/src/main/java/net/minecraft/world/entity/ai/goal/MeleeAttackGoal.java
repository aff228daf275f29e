/* Stand-in for Minecraft's MeleeAttackGoal (1.20.1, SRG names): walk to the target and strike it. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return mob.m_5448_() != null; }
}
