/* Stand-in for Minecraft's Heightmap (1.20.1): the kinds of height map, each by what it counts as the top. */
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()), WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280296_), OCEAN_FLOOR(BlockState::m_280296_),
        MOTION_BLOCKING(BlockState::m_280296_), MOTION_BLOCKING_NO_LEAVES(s -> s.m_280296_() && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        /** Whether the state counts as the top for this map. */
        public boolean counts(BlockState state) { return counts.test(state); }
    }
}
