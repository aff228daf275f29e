/* Stand-in for Minecraft's Explosion (1.20.1, SRG names): an explosion's centre and the blocks it will break. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Vec3 centre;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Vec3 centre, List<BlockPos> toBlow) {
        this.centre = centre;
        this.toBlow.addAll(toBlow);
    }

    /** getToBlow */
    public List<BlockPos> m_46081_() { return toBlow; }

    /** getPosition */
    public Vec3 getPosition() { return centre; }
}
