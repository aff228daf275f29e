/* Stand-in for Minecraft's TargetGoal (1.20.1, SRG names): a goal that picks a mob's target. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    /** mob */
    protected final Mob f_26135_;

    protected TargetGoal(Mob mob) { this.f_26135_ = mob; }
}
