/* Stand-in for Minecraft's NoneFeatureConfiguration (1.20.1, SRG names): the settings of a feature that has none. */
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    /** CODEC */
    public static final Codec<NoneFeatureConfiguration> f_67815_ = Codec.of(json -> NoneFeatureConfiguration.f_67816_, c -> new JsonObject());
    /** INSTANCE */
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration();
}
