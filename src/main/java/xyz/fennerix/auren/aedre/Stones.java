/*
 * Keeps AedreData.stones, the set of standing-stone positions in the overworld, in step with the
 * world. A stone is added when placed and again on any random tick where the set is missing it,
 * and it is removed when replaced by a different block. breathe() walks that set and, for each
 * loaded stone with a player nearby that stands within a few blocks of a line's path, shows
 * particles scaled by that line's health from AedreData. Stones in other dimensions are never
 * tracked.
 */
package xyz.fennerix.auren.aedre;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The standing stone. Stones placed in the overworld are remembered by position in
 * {@link AedreData}, and a stone standing on a line shows that line's health as particles.
 */
public final class Stones {
    private Stones() {}

    /** How near a line a stone must stand to show its health. */
    private static final double GIVES_LIFE_WITHIN = 6;

    public static final class StandingStoneBlock extends Block {
        public StandingStoneBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
            super.m_6807_(state, level, pos, old, moving);
            if (!(level instanceof ServerLevel server) || level.m_46472_() != Level.f_46428_) return;
            if (state.m_60713_(old.m_60734_())) return; // a state change on the same stone is not a new one
            AedreData data = AedreData.get(server.m_7654_());
            // The follow-up call runs only when the position was new, so re-adding a known stone
            // does no extra work.
            if (data.stones.add(pos.m_7949_())) data.m_77762_();
        }

        @Override
        public boolean m_6724_(BlockState state) {
            // True for every state, so every stone gets the random ticks that let it register
            // itself again.
            return true;
        }

        /** Re-registers a stone the data does not know of yet. */
        @Override
        public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (level.m_46472_() != Level.f_46428_) return;
            AedreData data = AedreData.get(level.m_7654_());
            if (data.stones.add(pos.m_7949_())) data.m_77762_();
        }

        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
            // Same check as on placement: turning into another state of this block is not a
            // removal.
            if (level instanceof ServerLevel server && level.m_46472_() == Level.f_46428_
                    && !state.m_60713_(next.m_60734_())) {
                AedreData data = AedreData.get(server.m_7654_());
                if (data.stones.remove(pos)) data.m_77762_();
            }
            super.m_6810_(state, level, pos, next, moving);
        }
    }

    /**
     * Shows each watched stone's line health: fewer particles the weaker the line, and only smoke
     * once the line is all but spent.
     */
    static void breathe(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        AedreData data = AedreData.get(server);
        for (BlockPos stone : data.stones) {
            // A stone in an unloaded chunk is skipped rather than loaded.
            if (!level.m_46805_(stone)) continue;
            // No one near enough to see it means no work done.
            if (level.m_45924_(stone.m_123341_(), stone.m_123342_(), stone.m_123343_(), 32D, false) == null) continue;
            // Tested at the stone's block centre against the nearest line, using GIVES_LIFE_WITHIN
            // instead of the line's own reach, so a stone far inside a wide reach but more than 6
            // blocks from the path shows nothing.
            Lines.Near near = Lines.nearest(stone.m_123341_() + 0.5, stone.m_123343_() + 0.5);
            if (near == null || near.distance() > GIVES_LIFE_WITHIN) continue;
            double health = data.health(near.line());
            double x = stone.m_123341_() + 0.5, y = stone.m_123342_() + 1.1, z = stone.m_123343_() + 0.5;
            // At 0.05 or below the line shows only 2 smoke particles instead of glitter.
            if (health <= 0.05) {
                level.m_8767_(ParticleTypes.f_123762_, x, y, z, 2, 0.2, 0.3, 0.2, 0.0);
                continue;
            }
            // More particles the healthier the line.
            int count = (int) Math.round(health * 6);
            if (count <= 0) continue;
            Aedre.glitter(level, null, x, y, z, count);
        }
    }
}
