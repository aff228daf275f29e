/* Stand-in for Minecraft's LookAtPlayerGoal (1.20.1, SRG names): look at a near entity of a kind. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance) { this.mob = mob; }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance, float probability) { this(mob, lookAt, distance); }

    /** canUse */
    @Override
    public boolean m_8036_() { return false; }
}
