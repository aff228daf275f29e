/* Stand-in for Minecraft's LevelReader (1.20.1, SRG names): reads blocks and height maps. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** isLoaded */
    boolean m_46805_(BlockPos pos);

    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** getHeight(type, x, z): the y just above the top block that the height map counts. */
    int m_6924_(Heightmap.Types type, int x, int z);
}
