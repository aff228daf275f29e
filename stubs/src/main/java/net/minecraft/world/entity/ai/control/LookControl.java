/* Stand-in for Minecraft's LookControl (1.20.1, SRG names): where a mob wants to look. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private Entity target;

    public LookControl(Mob mob) { this.mob = mob; }

    /** setLookAt(entity): the mob turns to face it. */
    public void m_148051_(Entity entity) { m_24960_(entity, 10f, 40f); }

    /** setLookAt(entity, yMaxRotSpeed, xMaxRotAngle): the mob turns to face it. */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        target = entity;
        double dx = entity.m_20185_() - mob.m_20185_(), dz = entity.m_20189_() - mob.m_20189_();
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}
