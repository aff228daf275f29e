/* Stand-in for Minecraft's Blocks (1.20.1, SRG names): the vanilla blocks the mods and the host's worlds name, registered under their ids. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Several blocks here have a plainer class than in Minecraft, so instanceof checks and class
 * behaviour differ. The anvil is a plain Block, although AnvilBlock exists, where Minecraft uses
 * AnvilBlock. Water and lava are plain Blocks rather than LiquidBlock, and spruce_door is a plain
 * Block rather than DoorBlock. Grass, fern, tall grass, large fern, cobweb, ice, cauldron and
 * farmland lack their Minecraft classes. Flowers and the dead bush are bare BushBlock, where
 * Minecraft uses FlowerBlock and DeadBushBlock.
 */
public final class Blocks {
    /** DEEPSLATE_COAL_ORE */
    public static final Block f_152469_ = register("deepslate_coal_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(4.5f, 3f)));
    /** AZALEA_LEAVES */
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    /** DEEPSLATE_LAPIS_ORE */
    public static final Block f_152474_ = register("deepslate_lapis_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(4.5f, 3f)));
    /** WATER_CAULDRON */
    public static final Block f_152476_ = register("water_cauldron", new LayeredCauldronBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** LIGHT */
    public static final Block f_152480_ = register("light", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60953_(s -> 15)));
    /** CANDLE */
    public static final Block f_152482_ = register("candle", new CandleBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.1f, 0.1f)));
    /** TUFF */
    public static final Block f_152504_ = register("tuff", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** CALCITE */
    public static final Block f_152544_ = register("calcite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 6f)));
    /** DIRT_PATH */
    public static final Block f_152481_ = register("dirt_path", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** ROOTED_DIRT */
    public static final Block f_152549_ = register("rooted_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** AMETHYST_BLOCK */
    public static final Block f_152490_ = register("amethyst_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 1.5f)));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 6f)));
    /** COBBLED_DEEPSLATE */
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** COBBLED_DEEPSLATE_WALL */
    public static final Block f_152554_ = register("cobbled_deepslate_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** POLISHED_DEEPSLATE */
    public static final Block f_152555_ = register("polished_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** DEEPSLATE_TILES */
    public static final Block f_152559_ = register("deepslate_tiles", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 6f)));
    /** DEEPSLATE_BRICKS */
    public static final Block f_152589_ = register("deepslate_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** CHISELED_DEEPSLATE */
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** CRACKED_DEEPSLATE_BRICKS */
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** MANGROVE_LOG */
    public static final Block f_220832_ = register("mangrove_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** MANGROVE_ROOTS */
    public static final Block f_220833_ = register("mangrove_roots", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.7f, 0.7f)));
    /** PACKED_MUD */
    public static final Block f_220843_ = register("packed_mud", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** MUD_BRICKS */
    public static final Block f_220844_ = register("mud_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** OCHRE_FROGLIGHT */
    public static final Block f_220859_ = register("ochre_froglight", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** REINFORCED_DEEPSLATE */
    public static final Block f_220863_ = register("reinforced_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(55f, 1200f)));
    /** MUD */
    public static final Block f_220864_ = register("mud", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 3f)));
    /** WATER */
    public static final Block f_49990_ = register("water", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
    /** LAVA */
    public static final Block f_49991_ = register("lava", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60953_(s -> 15)));
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /** COAL_ORE */
    public static final Block f_49997_ = register("coal_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 3f)));
    /** OAK_LOG */
    public static final Block f_49999_ = register("oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** SPRUCE_LOG */
    public static final Block f_50000_ = register("spruce_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** STRIPPED_SPRUCE_LOG */
    public static final Block f_50005_ = register("stripped_spruce_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** STRIPPED_OAK_LOG */
    public static final Block f_50010_ = register("stripped_oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** DARK_OAK_LOG */
    public static final Block f_50004_ = register("dark_oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    /** COBWEB */
    public static final Block f_50033_ = register("cobweb", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(4f, 4f)));
    /** GRASS */
    public static final Block f_50034_ = register("grass", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** FERN */
    public static final Block f_50035_ = register("fern", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** WHITE_WOOL */
    public static final Block f_50041_ = register("white_wool", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    /** OAK_LEAVES */
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    /** LAPIS_BLOCK */
    public static final Block f_50060_ = register("lapis_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 3f)));
    /** GLASS */
    public static final Block f_50058_ = register("glass", new HalfTransparentBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** CHISELED_SANDSTONE */
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** CUT_SANDSTONE */
    public static final Block f_50064_ = register("cut_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** WHITE_BED */
    public static final Block f_50066_ = register("white_bed", new BedBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.2f, 0.2f)));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** BROWN_MUSHROOM */
    public static final Block f_50072_ = register("brown_mushroom", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** RED_MUSHROOM */
    public static final Block f_50073_ = register("red_mushroom", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** GOLD_BLOCK */
    public static final Block f_50074_ = register("gold_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 6f)));
    /** IRON_BLOCK */
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 6f)));
    /** MOSSY_COBBLESTONE */
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(50f, 1200f)));
    /** TORCH */
    public static final Block f_50081_ = register("torch", new TorchBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60953_(s -> 14), net.minecraft.core.particles.ParticleTypes.f_123744_));
    /** WALL_TORCH */
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60953_(s -> 14), net.minecraft.core.particles.ParticleTypes.f_123744_));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new BaseFireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60953_(s -> 15)));
    /** DIAMOND_ORE */
    public static final Block f_50089_ = register("diamond_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 3f)));
    /** CRAFTING_TABLE */
    public static final Block f_50091_ = register("crafting_table", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.5f, 2.5f)));
    /** WHEAT */
    public static final Block f_50092_ = register("wheat", new CropBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** FARMLAND */
    public static final Block f_50093_ = register("farmland", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /** FURNACE */
    public static final Block f_50094_ = register("furnace", new AbstractFurnaceBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f)));
    /** OAK_STAIRS */
    public static final Block f_50105_ = register("oak_stairs", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** BOOKSHELF */
    public static final Block f_50108_ = register("bookshelf", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 1.5f)));
    /** SNOW */
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.1f, 0.1f)));
    /** ICE */
    public static final Block f_50126_ = register("ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** SNOW_BLOCK */
    public static final Block f_50127_ = register("snow_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.2f, 0.2f)));
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /** BRICKS */
    public static final Block f_50137_ = register("bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** IRON_DOOR */
    public static final Block f_50166_ = register("iron_door", new DoorBlock(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 5f).m_60955_()));
    /** IRON_BARS */
    public static final Block f_50183_ = register("iron_bars", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 6f).m_60955_()));
    /** CHAIN */
    public static final Block f_50184_ = register("chain", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 6f).m_60955_()));
    /** LIGHT_BLUE_STAINED_GLASS */
    public static final Block f_50203_ = register("light_blue_stained_glass", new HalfTransparentBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    /** STONE_BRICKS */
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** CRACKED_STONE_BRICKS */
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** CHISELED_STONE_BRICKS */
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** CAULDRON */
    public static final Block f_50256_ = register("cauldron", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f)));
    /** END_PORTAL_FRAME */
    public static final Block f_50268_ = register("end_portal_frame", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1f, 3600000f)));
    /** MOSSY_STONE_BRICKS */
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** FLOWER_POT */
    public static final Block f_50276_ = register("flower_pot", new Block(BlockBehaviour.Properties.m_284310_().m_60966_().m_60955_()));
    /** ANVIL */
    public static final Block f_50322_ = register("anvil", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 1200f)));
    /** IRON_TRAPDOOR */
    public static final Block f_50327_ = register("iron_trapdoor", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5f, 5f).m_60955_()));
    /** TERRACOTTA */
    public static final Block f_50334_ = register("terracotta", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.25f, 4.2f)));
    /** HAY_BLOCK */
    public static final Block f_50335_ = register("hay_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** GRAY_CARPET */
    public static final Block f_50343_ = register("gray_carpet", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.1f, 0.1f)));
    /** TALL_GRASS */
    public static final Block f_50359_ = register("tall_grass", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** LARGE_FERN */
    public static final Block f_50360_ = register("large_fern", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** HEAVY_WEIGHTED_PRESSURE_PLATE */
    public static final Block f_50376_ = register("heavy_weighted_pressure_plate", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(0.5f, 0.5f)));
    /** SEA_LANTERN */
    public static final Block f_50386_ = register("sea_lantern", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60953_(s -> 15)));
    /** SMOOTH_STONE */
    public static final Block f_50387_ = register("smooth_stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** SPRUCE_FENCE */
    public static final Block f_50399_ = register("spruce_fence", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** SPRUCE_SLAB */
    public static final Block f_50404_ = register("spruce_slab", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** RED_SANDSTONE */
    public static final Block f_50394_ = register("red_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** STONE_BRICK_SLAB */
    public static final Block f_50411_ = register("stone_brick_slab", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /** BEETROOTS */
    public static final Block f_50444_ = register("beetroots", new CropBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** FROSTED_ICE */
    public static final Block f_50449_ = register("frosted_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** RED_SAND */
    public static final Block f_50453_ = register("red_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** SPRUCE_DOOR */
    public static final Block f_50505_ = register("spruce_door", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3f, 3f).m_60955_()));
    /** SOUL_SAND */
    public static final Block f_50600_ = register("soul_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** SMOOTH_SANDSTONE */
    public static final Block f_50471_ = register("smooth_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5f, 0.5f)));
    /** BLUE_GLAZED_TERRACOTTA */
    public static final Block f_50537_ = register("blue_glazed_terracotta", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** PODZOL */
    public static final Block f_50599_ = register("podzol", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** SANDSTONE_WALL */
    public static final Block f_50613_ = register("sandstone_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** MOSSY_STONE_BRICK_WALL */
    public static final Block f_50607_ = register("mossy_stone_brick_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** BARREL */
    public static final Block f_50618_ = register("barrel", new BarrelBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.5f, 2.5f)));
    /** SMOKER */
    public static final Block f_50619_ = register("smoker", new AbstractFurnaceBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f)));
    /** BLAST_FURNACE */
    public static final Block f_50620_ = register("blast_furnace", new AbstractFurnaceBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f)));
    /** CARTOGRAPHY_TABLE */
    public static final Block f_50621_ = register("cartography_table", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.5f, 2.5f)));
    /** LECTERN */
    public static final Block f_50624_ = register("lectern", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.5f, 2.5f)));
    /** SMITHING_TABLE */
    public static final Block f_50625_ = register("smithing_table", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.5f, 2.5f)));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** BELL */
    public static final Block f_50680_ = register("bell", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** LANTERN */
    public static final Block f_50681_ = register("lantern", new LanternBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f).m_60953_(s -> 15)));
    /** SOUL_LANTERN */
    public static final Block f_50682_ = register("soul_lantern", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f).m_60953_(s -> 15)));
    /** CAMPFIRE */
    public static final Block f_50683_ = register("campfire", new CampfireBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f).m_60953_(s -> 15)));
    /** SOUL_CAMPFIRE */
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 2f).m_60953_(s -> 10)));
    /** SHROOMLIGHT */
    public static final Block f_50701_ = register("shroomlight", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1f, 1f).m_60953_(s -> 15)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** GILDED_BLACKSTONE */
    public static final Block f_50706_ = register("gilded_blackstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** LODESTONE */
    public static final Block f_50729_ = register("lodestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.5f, 3.5f)));
    /** COBBLESTONE_WALL */
    public static final Block f_50730_ = register("cobblestone_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    /** DARK_OAK_PLANKS */
    public static final Block f_50745_ = register("dark_oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** SPRUCE_PLANKS */
    public static final Block f_50741_ = register("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 3f)));
    /** OAK_SAPLING */
    public static final Block f_50746_ = register("oak_sapling", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1f, 3600000f)));

    private Blocks() {}

    /**
     * Some strengths and light levels passed in here differ from Minecraft. Bricks have hardness
     * 0.5 instead of 2, and calcite 3.5 instead of 0.75. Mud has 1.5 instead of 0.5, and coarse
     * dirt and podzol have 2 instead of 0.5. Cobbled, polished and chiseled deepslate and the
     * deepslate bricks have 2 instead of 3.5. The light functions ignore the state, so campfires
     * glow whether lit or not. The light block always gives 15 whatever its level, and the soul
     * lantern gives 15 where Minecraft gives 10.
     */
    private static Block register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(id, block);
        return block;
    }

    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** LILY_OF_THE_VALLEY */
    public static final Block f_50071_ = register("lily_of_the_valley", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** DANDELION */
    public static final Block f_50111_ = register("dandelion", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** POPPY */
    public static final Block f_50112_ = register("poppy", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** AZURE_BLUET */
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** OXEYE_DAISY */
    public static final Block f_50120_ = register("oxeye_daisy", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** CORNFLOWER */
    public static final Block f_50121_ = register("cornflower", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));

    /** WHITE_CARPET */
    public static final Block f_50336_ = register("white_carpet", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.1f, 0.1f)));

    /** WHITE_BANNER */
    public static final Block f_50414_ = register("white_banner", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(1f, 1f)));

    /** STRUCTURE_VOID */
    public static final Block f_50454_ = register("structure_void", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
}
