/* Stand-in for Minecraft's OreConfiguration (1.20.1, SRG names): an ore vein's settings. */
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

public class OreConfiguration implements FeatureConfiguration {
    /** CODEC */
    public static final Codec<OreConfiguration> f_67837_ = Codec.of(json -> new OreConfiguration(), c -> new JsonObject());
}
