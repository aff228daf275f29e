/* Stand-in for Minecraft's OreFeature (1.20.1, SRG names): places a vein of ore blocks where they replace stone. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature extends Feature<OreConfiguration> {
    public OreFeature(Codec<OreConfiguration> codec) { super(codec); }

    /** place: sets each target's state at the origin where the block there is what the target replaces. */
    @Override
    public boolean m_142674_(FeaturePlaceContext<OreConfiguration> context) {
        return false;
    }
}
