/* Stand-in for Minecraft's FluidState (1.20.1, SRG names): the fluid in a block; the host's worlds hold none but the water block's. */
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class FluidState {
    /** The empty fluid. */
    public static final FluidState EMPTY = new FluidState(Fluids.f_76191_);

    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid) { this(fluid, fluid != Fluids.f_76191_); }

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** is(fluid) */
    public boolean m_192917_(Fluid other) { return fluid == other; }

    /** is(tag): the tag's data lists the fluid, or the tag is named after it (the vanilla water and lava tags). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        ResourceLocation id = new ResourceLocation(fluid.id);
        return tag.contains(id) || tag.f_203868_().equals(id);
    }

    /** getType */
    public Fluid m_76152_() { return fluid; }

    /** isSource */
    public boolean m_76170_() { return source; }

    /** isEmpty */
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
}
