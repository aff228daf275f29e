/* Stand-in for Minecraft's FluidState (1.20.1, SRG names): the fluid in a block; water where the water block stands. */
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class FluidState {
    /** The empty fluid. */
    public static final FluidState EMPTY = new FluidState(null, false);
    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** is(Fluid) */
    public boolean m_192917_(Fluid other) { return fluid == other; }

    /** isSource */
    public boolean m_76170_() { return source; }

    /** isEmpty */
    public boolean m_76178_() { return fluid == null || fluid == Fluids.f_76191_; }

    public FluidState(Fluid fluid) { this(fluid, true); }

    /** is(tag): the tag's data lists the fluid, or the tag is named after it (the vanilla water and lava tags). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        if (fluid == null) return false;
        ResourceLocation id = new ResourceLocation(fluid.id);
        return tag.contains(id) || tag.f_203868_().equals(id);
    }

    /** getType */
    public Fluid m_76152_() { return fluid; }
}
