/* Stand-in for Minecraft's Feature (1.20.1, SRG names): world-gen code that places blocks at a point, with its settings' codec. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;

    public Feature(Codec<FC> codec) { configCodec = codec; }

    /** The codec of the feature's settings, which the host reads a configured feature's "config" with. */
    public Codec<FC> configCodec() { return configCodec; }

    /** place(context) */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    /** place: runs the feature with its settings at the origin; true when it placed something. */
    public boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }
}
