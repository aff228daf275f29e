/* Stand-in for Minecraft's Rotation (1.20.1): the four quarter-turns, in their game order. */
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
