/* Stand-in for Minecraft's RandomLookAroundGoal (1.20.1, SRG names): look about idly; the stand-in runs no AI. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    protected final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return false; }
}
