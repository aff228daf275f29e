/* Stand-in for Structurize's RotationMirror: a turn and a mirror together. */
package com.ldtteam.structurize.util;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public record RotationMirror(Rotation rotation, Mirror mirror) {
    public static RotationMirror of(Rotation rotation, Mirror mirror) { return new RotationMirror(rotation, mirror); }
}
