/*
 * Wraps vanilla ore placement with a gate so that, in the overworld, ore only generates in chunks
 * lying wholly past LafConfig.OLD_WORLD_EDGE. The static allowed method holds the whole decision
 * as plain arguments, and the placement override reads the config and dimension and passes them
 * in.
 */
package xyz.fennerix.laf;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * Ore feature that, in the overworld, places only in chunks lying wholly
 * outside the old world's edge square.
 */
public final class GuardedOreFeature extends OreFeature {
    public GuardedOreFeature() {
        super(OreConfiguration.f_67837_);
    }

    /**
     * Pure decision function: false when disabled, true outside the
     * overworld, otherwise true only when the block's chunk lies entirely
     * beyond the edge on the X or Z axis.
     */
    public static boolean allowed(boolean enabled, boolean overworld, int blockX,
            int blockZ, int edge) {
        if (!enabled) return false;
        if (!overworld) return true;
        // Arithmetic shift floors to the chunk's first block, also for negatives: 1010 gives 1008
        // and -1010 gives -1024.
        int x0 = blockX >> 4 << 4;
        int z0 = blockZ >> 4 << 4;
        // The chunk spans x0 to x0 + 15. With edge 1000, x0 1008 passes, and x0 -1024 passes since
        // -1009 ≤ -1000; x0 992 and x0 -1008 fail on that axis.
        boolean overborder = x0 >= edge || x0 + 15 <= -edge
                || z0 >= edge || z0 + 15 <= -edge;
        return overborder;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<OreConfiguration> context) {
        BlockPos origin = context.m_159777_();
        // The dimension counts as the overworld only when its key equals Level.f_46428_.
        boolean overworld = context.m_159774_().m_6018_().m_46472_() == Level.f_46428_;
        // Only the feature's origin is tested, so a whole vein is kept or dropped by the chunk its
        // origin lies in.
        if (!allowed(LafConfig.ORES.get(), overworld, origin.m_123341_(), origin.m_123343_(),
                LafConfig.OLD_WORLD_EDGE.get())) return false;
        return super.m_142674_(context);
    }
}
