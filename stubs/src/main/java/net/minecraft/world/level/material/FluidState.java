/* Stand-in for Minecraft's FluidState (1.20.1, SRG names): the fluid in a block; the host's worlds hold none. */
package net.minecraft.world.level.material;

public class FluidState {
    /** The empty fluid. */
    public static final FluidState EMPTY = new FluidState();

    /** isEmpty */
    public boolean m_76178_() { return this == EMPTY; }
}
