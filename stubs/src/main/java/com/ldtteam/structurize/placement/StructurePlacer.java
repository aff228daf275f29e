/* Stand-in for Structurize's StructurePlacer: sets a handler's blueprint into its level, block by block. */
package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.IStructureHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class StructurePlacer {
    private final IStructureHandler handler;

    public StructurePlacer(IStructureHandler handler) { this.handler = handler; }

    /** Places every block of the turned blueprint, its primary block at the handler's spot. */
    public void place() {
        Blueprint bp = handler.getBluePrint();
        Level level = handler.getWorld();
        BlockPos off = bp.getPrimaryBlockOffset();
        BlockPos origin = handler.getWorldPos().m_7918_(-off.m_123341_(), -off.m_123342_(), -off.m_123343_());
        for (int x = 0; x < bp.getSizeX(); x++)
            for (int y = 0; y < bp.getSizeY(); y++)
                for (int z = 0; z < bp.getSizeZ(); z++) {
                    BlockPos at = new BlockPos(x, y, z);
                    level.m_7731_(origin.m_7918_(x, y, z), bp.m_8055_(at), 3);
                }
    }
}
