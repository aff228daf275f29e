/* Stand-in for Minecraft's MapColor (1.20.1, SRG names): the colour a block shows on a map. */
package net.minecraft.world.level.material;

public class MapColor {
    /** STONE */
    public static final MapColor f_283947_ = new MapColor();
}
