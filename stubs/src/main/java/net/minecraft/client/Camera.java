/* Stand-in for Minecraft's Camera (1.20.1, SRG names): where the client looks from. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.material.FogType;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    /** setPosition */
    protected void m_90584_(Vec3 value) { position = value; }

    /** What the camera is in. */
    public FogType fluid = FogType.NONE;

    /** getFluidInCamera */
    public FogType m_167685_() { return fluid; }
}
