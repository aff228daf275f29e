/* Stand-in for Minecraft's MoveControl (1.20.1, SRG names): where a mob wants to move next (it does not move there). */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private final Mob mob;
    /** The last place asked for, or null. */
    public Vec3 wanted;

    public MoveControl(Mob mob) { this.mob = mob; }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) { wanted = new Vec3(x, y, z); }
}
