/* Stand-in for Minecraft's BlockTags (1.20.1, SRG names) with Forge's create: named block tags. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** SAND */
    public static final TagKey<Block> f_13029_ = create(new ResourceLocation("sand")).builtin("sand", "red_sand");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("leaves")).builtin("oak_leaves", "azalea_leaves");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = create(new ResourceLocation("flowers"));
    /** ICE */
    public static final TagKey<Block> f_13047_ = create(new ResourceLocation("ice")).builtin("ice", "packed_ice", "blue_ice");
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create(new ResourceLocation("base_stone_overworld"))
            .builtin("stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    /** SMALL_FLOWERS */
    public static final TagKey<Block> f_13073_ = create(new ResourceLocation("small_flowers"));
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create(new ResourceLocation("saplings")).builtin("oak_sapling");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("logs")).builtin("oak_log", "mangrove_log");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create(new ResourceLocation("dirt")).builtin("dirt", "grass_block", "coarse_dirt", "podzol", "rooted_dirt");
    /** SNOW */
    public static final TagKey<Block> f_144279_ = create(new ResourceLocation("snow")).builtin("snow", "snow_block", "powder_snow");

    private BlockTags() {}

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }
}
