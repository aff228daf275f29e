/* Stand-in for Minecraft's Fluids (1.20.1, SRG names): the vanilla fluids the mods name. */
package net.minecraft.world.level.material;

public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid("empty", false);
    /** FLOWING_WATER */
    public static final Fluid f_76192_ = new Fluid("flowing_water", false);
    /** WATER */
    public static final Fluid f_76193_ = new Fluid("water", true);

    private Fluids() {}

    /** LAVA */
    public static final Fluid f_76195_ = new Fluid("lava", true);
}
