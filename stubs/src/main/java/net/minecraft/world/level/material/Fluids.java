/* Stand-in for Minecraft's Fluids (1.20.1, SRG names): no fluid, water and lava. */
package net.minecraft.world.level.material;

public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid("empty");
    /** FLOWING_WATER */
    public static final Fluid f_76192_ = new Fluid("flowing_water");
    /** WATER */
    public static final Fluid f_76193_ = new Fluid("water");
    /** LAVA */
    public static final Fluid f_76195_ = new Fluid("lava");

    private Fluids() {}
}
