/* Stand-in for Minecraft's MapColor (1.20.1, SRG names): the colour a block shows on a map. */
package net.minecraft.world.level.material;

public class MapColor {
    /** COLOR_BLACK */
    public static final MapColor f_283927_ = new MapColor(0x191919);
    /** QUARTZ */
    public static final MapColor f_283811_ = new MapColor(0xFFFCF5);
    /** COLOR_ORANGE */
    public static final MapColor f_283889_ = new MapColor(0xD87F33);

    /** col */
    public final int f_283871_;

    public MapColor(int colour) { f_283871_ = colour; }
}
