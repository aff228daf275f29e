/* Stand-in for Structurize's PlacementSettings: the mirror and turn a blueprint is placed with. */
package com.ldtteam.structurize.util;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class PlacementSettings {
    public final Mirror mirror;
    public final Rotation rotation;

    public PlacementSettings(Mirror mirror, Rotation rotation) {
        this.mirror = mirror;
        this.rotation = rotation;
    }
}
