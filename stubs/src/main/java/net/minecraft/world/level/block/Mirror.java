/* Stand-in for Minecraft's Mirror (1.20.1): no mirror, or mirrored left to right or front to back. */
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
