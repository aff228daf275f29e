/* Stand-in for Minecraft's MapColor (1.20.1, SRG names): the colour a block shows on a map. */
package net.minecraft.world.level.material;

public class MapColor {
    /** QUARTZ */
    public static final MapColor f_283811_ = new MapColor();
    /** COLOR_ORANGE */
    public static final MapColor f_283889_ = new MapColor();
    /** COLOR_BLACK */
    public static final MapColor f_283927_ = new MapColor();
    /** STONE */
    public static final MapColor f_283947_ = new MapColor();
}
