/* Stand-in for Minecraft's Camera (1.20.1, SRG names): where the client looks from. */
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;

public class Camera {
    /** What the camera is in. */
    public FogType fluid = FogType.NONE;

    /** getFluidInCamera */
    public FogType m_167685_() { return fluid; }
}
