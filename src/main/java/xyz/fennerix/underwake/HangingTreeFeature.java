/*
 * World-gen feature registered as hanging_tree. From the origin it climbs through air to a solid
 * block and checks that a column below that block is empty. It then writes a log trunk downward, a
 * three-layer leaf crown and sometimes one extra block under it. Nothing is written until every
 * check has passed.
 */
package xyz.fennerix.underwake;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A tree that hangs from a ceiling: the trunk grows down from the first solid
 * block above, with a crown of persistent leaves at its lower end.
 */
public final class HangingTreeFeature extends Feature<NoneFeatureConfiguration> {

    public HangingTreeFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rng = ctx.m_225041_();
        BlockPos.MutableBlockPos at = ctx.m_159777_().m_122032_();

        // climb through air to the ceiling, at most 48 blocks and not near
        // the top of the world
        int rise = 0;
        // rise++ is tested after the air check, so the climb moves at most 48 blocks. The loop
        // also stops two below the world's upper limit, leaving at on air, which the next check
        // rejects.
        while (level.m_46859_(at) && rise++ < 48 && at.m_123342_() < level.m_151558_() - 2) {
            at.m_122184_(0, 1, 0);
        }
        if (level.m_46859_(at) || !level.m_8055_(at).m_280296_()) {
            return false; // no solid ceiling found
        }
        BlockPos root = at.m_7495_(); // hangs from the underside of the roof

        // Worked case: a draw of 2 gives a trunk of 6, with logs from root down to 5 below it and
        // the crown centred 6 below root.
        int trunk = 4 + rng.m_188503_(6);
        // need clear space downward
        for (int i = 0; i < trunk + 3; i++) {
            // The check spans trunk + 3 blocks, reaching 2 below the crown, which covers the
            // lowest leaf layer and the optional extra block.
            if (!level.m_46859_(root.m_6625_(i))) return false;
        }

        BlockState log = Blocks.f_220832_.m_49966_();
        BlockState leaves = Blocks.f_152470_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, true); // persistent: no decay
        for (int i = 0; i < trunk; i++) {
            level.m_7731_(root.m_6625_(i), log, 2);
        }
        // crown hangs at the trunk's end; corners are randomly left out
        BlockPos crown = root.m_6625_(trunk);
        for (int y = 0; y >= -2; y--) {
            int r = (y == -2) ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && rng.m_188499_()) continue;
                    // Layers land at crown+1, crown and crown-1. The top layer shares the height
                    // of the last log, whose cell fails the air test and so keeps its log.
                    BlockPos leaf = crown.m_7918_(dx, y + 1, dz);
                    if (level.m_46859_(leaf)) {
                        level.m_7731_(leaf, leaves, 2);
                    }
                }
            }
        }
        // occasionally one extra block below the crown
        if (rng.m_188503_(3) == 0 && level.m_46859_(crown.m_6625_(2))) {
            level.m_7731_(crown.m_6625_(2), Blocks.f_50701_.m_49966_(), 2);
        }
        return true;
    }
}
