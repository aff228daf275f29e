/* Stand-in for Minecraft's PathNavigation (1.20.1, SRG names): where a mob was told to walk (it does not walk there). */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** The last place asked for, or null. */
    public Vec3 target;

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        return true;
    }

    /** stop */
    public void m_26573_() { target = null; }

    /** moveTo(entity, speed) */
    public boolean m_5624_(net.minecraft.world.entity.Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }
}
