/* Stand-in for Minecraft's BlockTags (1.20.1, SRG names) with Forge's create: named block tags. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Each builtin list names only a few vanilla blocks, such as anvil alone for ANVIL, where the
 * game's tag also holds chipped_anvil and damaged_anvil; tags with no builtin call, such as CROPS,
 * FLOWERS and SAND, stay empty unless a class-path JSON fills them.
 */
public final class BlockTags {
    /** CROPS */
    public static final TagKey<Block> f_13029_ = create(new ResourceLocation("crops"));

    /** ANVIL */
    public static final TagKey<Block> f_13033_ = create(new ResourceLocation("anvil")).builtin("anvil");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("leaves")).builtin("oak_leaves", "azalea_leaves");

    /** BEDS */
    public static final TagKey<Block> f_13038_ = create(new ResourceLocation("beds")).builtin("white_bed");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = create(new ResourceLocation("flowers"));
    /** ICE */
    public static final TagKey<Block> f_13047_ = create(new ResourceLocation("ice")).builtin("ice", "packed_ice", "blue_ice");
    /** SAND */
    public static final TagKey<Block> f_13061_ = create(new ResourceLocation("sand"));

    /** SNOW */
    public static final TagKey<Block> f_13073_ = create(new ResourceLocation("snow"));

    /** STONE_BRICKS */
    public static final TagKey<Block> f_13091_ = create(new ResourceLocation("stone_bricks"));
    /** DOORS */
    public static final TagKey<Block> f_13103_ = create(new ResourceLocation("doors"));
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create(new ResourceLocation("saplings")).builtin("oak_sapling");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("logs")).builtin("oak_log", "mangrove_log", "spruce_log", "stripped_spruce_log", "stripped_oak_log");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create(new ResourceLocation("dirt")).builtin("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    /** MINEABLE_WITH_PICKAXE */
    public static final TagKey<Block> f_144282_ = create(new ResourceLocation("mineable/pickaxe"));

    /** SNOW */
    public static final TagKey<Block> f_144279_ = create(new ResourceLocation("snow")).builtin("snow", "snow_block", "powder_snow");
    /** REPLACEABLE_BY_TREES */
    public static final TagKey<Block> f_278394_ = create(new ResourceLocation("replaceable_by_trees"));

    /** TERRACOTTA */
    public static final TagKey<Block> f_198156_ = create(new ResourceLocation("terracotta"));

    private BlockTags() {}

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }
}
