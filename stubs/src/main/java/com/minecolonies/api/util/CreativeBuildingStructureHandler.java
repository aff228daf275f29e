/* Stand-in for MineColonies' CreativeBuildingStructureHandler: places a blueprint at once, with no materials. */
package com.minecolonies.api.util;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.PlacementSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class CreativeBuildingStructureHandler implements IStructureHandler {
    private final Blueprint blueprint;
    /**
     * This flag and the settings are stored but nothing in this stub reads them, while
     * MineColonies' handler applies them when it places the blueprint.
     */
    private final boolean fancy;
    private final Level level;
    private final BlockPos pos;
    private final PlacementSettings settings;

    public CreativeBuildingStructureHandler(Level level, BlockPos pos, Blueprint blueprint, PlacementSettings settings, boolean fancy) {
        this.level = level;
        this.pos = pos;
        this.blueprint = blueprint;
        this.settings = settings;
        this.fancy = fancy;
    }

    public Blueprint getBluePrint() { return blueprint; }

    public Level getWorld() { return level; }

    public BlockPos getWorldPos() { return pos; }
}
