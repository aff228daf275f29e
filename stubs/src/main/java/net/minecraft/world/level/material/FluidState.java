/* Stand-in for Minecraft's FluidState (1.20.1, SRG names): the fluid in a block. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    /** is(fluid) */
    public boolean m_192917_(Fluid other) { return fluid == other; }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) { return tag.members.contains(fluid); }

    /** getType */
    public Fluid m_76152_() { return fluid; }

    /** isEmpty */
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
}
