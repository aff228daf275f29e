/* Stand-in for Minecraft's FluidState (1.20.1, SRG names): the fluid in a block and whether it is a source. */
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** isSource */
    public boolean m_76170_() { return source; }

    /** isEmpty */
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }

    /** is(Fluid) */
    public boolean m_192917_(Fluid other) { return fluid == other; }
}
