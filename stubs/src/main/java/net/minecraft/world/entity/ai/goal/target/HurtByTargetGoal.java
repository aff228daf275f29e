/* Stand-in for Minecraft's HurtByTargetGoal (1.20.1, SRG names): target whoever last hurt the mob. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob); }

    /** canUse: someone hurt the mob and is still alive. */
    @Override
    public boolean m_8036_() {
        LivingEntity by = f_26135_.m_21188_();
        return by != null && by.m_6084_();
    }
}
