/* Stand-in for Structurize's PlaceStructureOperation: one queued placing of a blueprint. */
package com.ldtteam.structurize.operations;

import com.ldtteam.structurize.placement.StructurePlacer;

import net.minecraft.world.entity.player.Player;

public class PlaceStructureOperation {
    private final StructurePlacer placer;

    public PlaceStructureOperation(StructurePlacer placer, Player player) { this.placer = placer; }

    public void apply() { placer.place(); }
}
