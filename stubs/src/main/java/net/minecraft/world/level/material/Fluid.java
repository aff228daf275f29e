/* Stand-in for Minecraft's Fluid (1.20.1, SRG names): a fluid kind, by id, and whether its default state is a source. */
package net.minecraft.world.level.material;

public class Fluid {
    public final String id;
    private final boolean source;

    public Fluid(String id) { this(id, !id.equals("empty")); }

    public Fluid(boolean source) { this(source ? "fluid" : "empty", source); }

    private Fluid(String id, boolean source) {
        this.id = id;
        this.source = source;
    }

    /** defaultFluidState */
    public FluidState m_76145_() { return new FluidState(this, source); }
}
