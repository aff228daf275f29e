/* Stand-in for Minecraft's Fluids (1.20.1, SRG names): the vanilla fluids the mods name. */
package net.minecraft.world.level.material;

public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid(false);
    /** WATER */
    public static final Fluid f_76193_ = new Fluid(true);

    private Fluids() {}
}
