/* Stand-in for Structurize's IStructureHandler: a blueprint, the level and the spot it goes to. */
package com.ldtteam.structurize.placement.structure;

import com.ldtteam.structurize.blueprints.v1.Blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IStructureHandler {
    Blueprint getBluePrint();

    Level getWorld();

    /** Where the blueprint's primary block goes. */
    BlockPos getWorldPos();
}
