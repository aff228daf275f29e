/* Stand-in for Minecraft's FeaturePlaceContext (1.20.1, SRG names): where and with what a feature is placed. */
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    /**
     * This stub only exposes level, origin and random, while Minecraft's context also returns the
     * config, chunk generator and top feature through getters.
     */
    private final FC config;
    private final ChunkGenerator generator;
    private final WorldGenLevel level;
    private final BlockPos origin;
    private final RandomSource random;
    private final Optional<ConfiguredFeature<?, ?>> topFeature;

    public FeaturePlaceContext(Optional<ConfiguredFeature<?, ?>> topFeature, WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos origin, FC config) {
        this.topFeature = topFeature;
        this.level = level;
        this.generator = generator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    /** level */
    public WorldGenLevel m_159774_() { return level; }

    /** origin */
    public BlockPos m_159777_() { return origin; }

    /** random */
    public RandomSource m_225041_() { return random; }
}
