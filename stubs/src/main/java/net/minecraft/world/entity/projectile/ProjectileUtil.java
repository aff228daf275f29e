/* Stand-in for Minecraft's ProjectileUtil (1.20.1, SRG names): the nearest entity a segment passes through. */
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getEntityHitResult: of the entities in the box that pass the filter, the one whose inflated box the segment enters nearest to its start. */
    public static EntityHitResult m_150175_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        Vec3 dir = to.m_82546_(from);
        double length = dir.m_82553_();
        if (length == 0) return null;
        Vec3 unit = dir.m_82490_(1 / length);
        for (Entity e : level.m_6443_(Entity.class, box, filter)) {
            AABB hit = e.m_20191_().m_82400_(inflate);
            for (double d = 0; d <= length; d += 0.25) {
                Vec3 at = from.m_82549_(unit.m_82490_(d));
                if (hit.m_82390_(at)) {
                    if (d < bestDistance) { bestDistance = d; best = e; }
                    break;
                }
            }
        }
        return best == null ? null : new EntityHitResult(best, best.m_20182_());
    }
}
