/* Stand-in for Minecraft's Biomes (1.20.1, SRG names): the biome keys the mods name, and the stand-in's biomes with their climate and tags. */
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

public final class Biomes {
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new HashMap<>();
    private static final ResourceKey<net.minecraft.core.Registry<Biome>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
    /** MANGROVE_SWAMP */
    public static final ResourceKey<Biome> f_220595_ = make("mangrove_swamp", 0.8f, 0.9f, List.of());
    /** WARM_OCEAN */
    public static final ResourceKey<Biome> f_48166_ = make("warm_ocean", 0.5f, 0.5f, List.of(BiomeTags.f_207603_));
    /** OCEAN */
    public static final ResourceKey<Biome> f_48174_ = make("ocean", 0.5f, 0.5f, List.of(BiomeTags.f_207603_));
    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = make("plains", 0.8f, 0.4f, List.of());
    /** DESERT */
    public static final ResourceKey<Biome> f_48203_ = make("desert", 2.0f, 0.0f, List.of());
    /** SWAMP */
    public static final ResourceKey<Biome> f_48207_ = make("swamp", 0.8f, 0.9f, List.of());
    /** RIVER */
    public static final ResourceKey<Biome> f_48208_ = make("river", 0.5f, 0.5f, List.of(BiomeTags.f_207605_));
    /** BEACH */
    public static final ResourceKey<Biome> f_48217_ = make("beach", 0.8f, 0.4f, List.of(BiomeTags.f_207604_));

    private Biomes() {}

    /** The stand-in's biome under a key (the flat worlds are plains unless a test paints others). */
    public static Holder<Biome> holder(ResourceKey<Biome> key) { return HOLDERS.get(key); }

    private static ResourceKey<Biome> make(String id, float temperature, float downfall, List<TagKey<Biome>> tags) {
        ResourceKey<Biome> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id));
        HOLDERS.put(key, new Holder.Direct<>(new Biome(temperature, downfall), key, Set.copyOf(tags)));
        return key;
    }
}
