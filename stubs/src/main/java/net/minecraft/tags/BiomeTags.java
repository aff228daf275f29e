/* Stand-in for Minecraft's BiomeTags (1.20.1, SRG names): the worldgen/biome tags the mods name. */
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * No tag here is given builtin members, so each holds only what a tag JSON on the class path
 * lists, where the game's vanilla data fills them.
 */
public final class BiomeTags {
    /** IS_DEEP_OCEAN */
    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean");
    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    /** IS_BEACH */
    public static final TagKey<Biome> f_207604_ = create("is_beach");
    /** IS_RIVER */
    public static final TagKey<Biome> f_207605_ = create("is_river");
    /** IS_MOUNTAIN */
    public static final TagKey<Biome> f_207606_ = create("is_mountain");
    /** IS_HILL */
    public static final TagKey<Biome> f_207608_ = create("is_hill");
    /** IS_TAIGA */
    public static final TagKey<Biome> f_207609_ = create("is_taiga");
    /** IS_FOREST */
    public static final TagKey<Biome> f_207611_ = create("is_forest");
    /** IS_OVERWORLD */
    public static final TagKey<Biome> f_215817_ = create("is_overworld");

    private BiomeTags() {}

    private static TagKey<Biome> create(String id) {
        return TagKey.m_203882_(ResourceKey.m_135788_(new ResourceLocation("worldgen/biome")), new ResourceLocation(id));
    }
}
