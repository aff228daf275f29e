/* Stand-in for Minecraft's FloatGoal (1.20.1, SRG names): swim up in water. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }

    /** canUse */
    @Override
    public boolean m_8036_() { return true; }
}
