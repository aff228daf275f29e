/* Stand-in for Minecraft's Camera (1.20.1, SRG names): where the client looks from. */
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** What the camera is in. */
    public FogType fluid = FogType.NONE;

    private Vec3 position = Vec3.f_82478_;
    /** getFluidInCamera */
    public FogType m_167685_() { return fluid; }

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    /** setPosition */
    protected void m_90584_(Vec3 value) { position = value; }
}
