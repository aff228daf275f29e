/* Stand-in for Minecraft's Fluid: a kind of fluid. */
package net.minecraft.world.level.material;

public class Fluid {
    public final String id;

    public Fluid(String id) { this.id = id; }

    /** defaultFluidState */
    public FluidState m_76145_() { return new FluidState(this); }
}
