/* Stand-in for Minecraft's Fluid (1.20.1, SRG names): a fluid kind. */
package net.minecraft.world.level.material;

public class Fluid {
    private final boolean source;

    public Fluid(boolean source) { this.source = source; }

    /** defaultFluidState */
    public FluidState m_76145_() { return new FluidState(this, source); }
}
