/*
 * Writes an air-river strip during world generation and is registered as the air_river feature.
 * The placement method checks the start pocket and picks an axis. It then walks 13 rows whose
 * sideways offset drifts by a random amount per row, writing AIR_RIVER only into cells that pass
 * the air test.
 */
package xyz.fennerix.underwake;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A short river of air: a three-block-wide strip, 13 blocks long, that
 * wanders sideways as it runs along the x or z axis. Only fills air.
 */
public final class AirRiverFeature extends Feature<NoneFeatureConfiguration> {

    public AirRiverFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rng = ctx.m_225041_();
        BlockPos start = ctx.m_159777_();

        // Only into a clear pocket with air three blocks above and below.
        if (!level.m_46859_(start)
            || !level.m_46859_(start.m_6625_(3))
            || !level.m_46859_(start.m_6630_(3))) {
            // Only the start and the two points three blocks above and below it are tested; the
            // blocks between them may be solid.
            return false;
        }

        BlockState river = AurenUnderwake.AIR_RIVER.get().m_49966_();
        boolean alongX = rng.m_188499_();
        double offset = 0;
        int laid = 0;
        for (int i = -6; i <= 6; i++) {
            // The offset accumulates, so bends persist: if the draws add 0.3 and then 0.4, offset
            // is 0.7, side rounds to 1, and that row covers side positions 0, 1 and 2.
            offset += (rng.m_188500_() - 0.5) * 0.8; // the river bends as it goes
            int side = (int) Math.round(offset);
            // three blocks wide
            for (int width = -1; width <= 1; width++) {
                BlockPos at = alongX
                    ? start.m_7918_(i, 0, side + width)
                    : start.m_7918_(side + width, 0, i);
                if (level.m_46859_(at)) {
                    level.m_7731_(at, river, 2);
                    laid++;
                }
            }
        }
        // Success means at least one of the up to 39 cells (13 rows by 3) was air and got filled.
        return laid > 0;
    }
}
