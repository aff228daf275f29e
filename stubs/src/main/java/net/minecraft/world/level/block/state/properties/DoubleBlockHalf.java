/* Stand-in for Minecraft's DoubleBlockHalf (1.20.1): the upper or lower block of a two-block-high block. */
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
