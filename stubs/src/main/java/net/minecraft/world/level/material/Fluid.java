/* Stand-in for Minecraft's Fluid (1.20.1, SRG names): a fluid kind, named by its id. */
package net.minecraft.world.level.material;

public class Fluid {
    /** The fluid's id ("empty", "water", "lava"). */
    public final String id;
    private final boolean source;

    public Fluid(String id, boolean source) {
        this.id = id;
        this.source = source;
    }

    public Fluid(String id) { this(id, false); }

    /** defaultFluidState */
    public FluidState m_76145_() { return new FluidState(this, source); }
}
