/* Stand-in for Minecraft's Items (1.20.1, SRG names): the vanilla items the mods name, registered under their ids. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Many items here are plain Item objects without what the real ones have. Apple, cod and beef
 * carry no food. Bow, shears, shield and potion are not their own item classes. The golden apples,
 * spider eye and rotten flesh give no effects, and dried kelp is not fast to eat. The swords and
 * the wooden and diamond pickaxes have no tier, so TieredItem's repair check is always false for
 * them, while real ones are repaired with their tier's material.
 */
public final class Items {
    /** AMETHYST_SHARD */
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    /** RAW_IRON */
    public static final Item f_151050_ = register("raw_iron", new Item(new Item.Properties()));
    /** RAW_GOLD */
    public static final Item f_151053_ = register("raw_gold", new Item(new Item.Properties()));
    /** GOAT_HORN */
    public static final Item f_220219_ = register("goat_horn", new Item(new Item.Properties().m_41487_(1)));
    /** SAND */
    public static final Item f_41830_ = register("sand", new Item(new Item.Properties()));
    /** OAK_LOG */
    public static final Item f_41837_ = register("oak_log", new BlockItem(Blocks.f_49999_, new Item.Properties()));
    /** AIR */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** GLASS */
    public static final Item f_41904_ = register("glass", new BlockItem(Blocks.f_50058_, new Item.Properties()));
    /** STONE */
    public static final Item f_41905_ = register("stone", new Item(new Item.Properties()));
    /** DANDELION */
    public static final Item f_41939_ = register("dandelion", new BlockItem(Blocks.f_50111_, new Item.Properties()));
    /** TORCH */
    public static final Item f_42000_ = register("torch", new Item(new Item.Properties()));

    /** DIAMOND_ORE */
    public static final Item f_42010_ = register("diamond_ore", new BlockItem(Blocks.f_50089_, new Item.Properties()));
    /** STONE_BRICKS */
    public static final Item f_42018_ = register("stone_bricks", new Item(new Item.Properties()));
    /** CHAIN */
    public static final Item f_42026_ = register("chain", new Item(new Item.Properties()));
    /** EMERALD_BLOCK */
    public static final Item f_42110_ = register("emerald_block", new Item(new Item.Properties()));
    /** SHULKER_BOX */
    public static final Item f_42226_ = register("shulker_box", new Item(new Item.Properties().m_41487_(1)));
    /** IRON_SWORD */
    public static final Item f_42383_ = register("iron_sword", new TieredItem(new Item.Properties().m_41503_(250)));
    /** IRON_PICKAXE */
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8f, new Item.Properties().m_41503_(250)));
    /** IRON_AXE */
    public static final Item f_42386_ = register("iron_axe", new AxeItem(new Item.Properties().m_41503_(250)));
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = register("diamond_sword", new TieredItem(new Item.Properties().m_41503_(1561)));
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(1561)));
    /** STICK */
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    /** BOWL */
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties()));
    /** STRING */
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    /** FEATHER */
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    /** WHEAT_SEEDS */
    public static final Item f_42404_ = register("wheat_seeds", new ItemNameBlockItem(Blocks.f_50092_, new Item.Properties()));
    /** WHEAT */
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    /** BREAD */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(5).m_38758_(0.6f).m_38767_())));
    /** FLINT_AND_STEEL */
    public static final Item f_42409_ = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().m_41503_(64)));
    /** APPLE */
    public static final Item f_42410_ = register("apple", new Item(new Item.Properties()));
    /** BOW */
    public static final Item f_42411_ = register("bow", new Item(new Item.Properties().m_41503_(384)));
    /** DIAMOND */
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /** IRON_INGOT */
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    /** GOLD_INGOT */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /** WOODEN_PICKAXE */
    public static final Item f_42422_ = register("wooden_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(59)));
    /** STONE_AXE */
    public static final Item f_42428_ = register("stone_axe", new AxeItem(new Item.Properties().m_41503_(131)));
    /** GOLDEN_APPLE */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    /** ENCHANTED_GOLDEN_APPLE */
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    /** BUCKET */
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    /** WATER_BUCKET */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** SADDLE */
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    /** OAK_BOAT */
    public static final Item f_42453_ = register("oak_boat", new Item(new Item.Properties().m_41487_(1)));

    /** LEATHER */
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    /** MILK_BUCKET */
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** LEATHER_BOOTS */
    public static final Item f_42463_ = register("leather_boots", new DyeableArmorItem(ArmorMaterials.LEATHER, new Item.Properties().m_41487_(1)));
    /** BONE_MEAL */
    public static final Item f_42499_ = register("bone_meal", new Item(new Item.Properties()));
    /** PAPER */
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    /** FISHING_ROD */
    public static final Item f_42523_ = register("fishing_rod", new Item(new Item.Properties().m_41503_(64)));
    /** COD */
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties()));
    /** INK_SAC */
    public static final Item f_42532_ = register("ink_sac", new Item(new Item.Properties()));
    /** SHEARS */
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().m_41503_(238)));
    /** DRIED_KELP */
    public static final Item f_42576_ = register("dried_kelp", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(1).m_38758_(0.3f).m_38767_())));
    /**
     * Salmon is no food in this stub, unlike the real item, which restores 2 hunger with a 0.1
     * saturation modifier.
     */
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties()));
    /** PUMPKIN_SEEDS */
    public static final Item f_42577_ = register("pumpkin_seeds", new Item(new Item.Properties()));
    /** MELON_SEEDS */
    public static final Item f_42578_ = register("melon_seeds", new Item(new Item.Properties()));
    /** BEEF */
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties()));
    /** ROTTEN_FLESH */
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(4).m_38758_(0.1f).m_38767_())));
    /** POTION */
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    /** GLASS_BOTTLE */
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    /** SPIDER_EYE */
    public static final Item f_42591_ = register("spider_eye", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(2).m_38758_(0.8f).m_38767_())));
    /** COBBLESTONE */
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    /** FIRE_CHARGE */
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));

    /** WRITABLE_BOOK */
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    /** EMERALD */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** OAK_PLANKS */
    public static final Item f_42647_ = register("oak_planks", new Item(new Item.Properties()));
    /** NAME_TAG */
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    /** GOLDEN_CARROT */
    public static final Item f_42677_ = register("golden_carrot", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(6).m_38758_(1.2f).m_38767_())));
    /** WHITE_BANNER */
    public static final Item f_42660_ = register("white_banner", new Item(new Item.Properties().m_41487_(16)));
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties().m_41487_(1)));
    /** NAUTILUS_SHELL */
    public static final Item f_42715_ = register("nautilus_shell", new Item(new Item.Properties()));
    /** SUSPICIOUS_STEW */
    public static final Item f_42718_ = register("suspicious_stew", new Item(new Item.Properties().m_41487_(1).m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(6).m_38758_(0.6f).m_38765_().m_38767_())));
    /** BEETROOT_SEEDS */
    public static final Item f_42733_ = register("beetroot_seeds", new Item(new Item.Properties()));
    /** SHIELD */
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336)));
    /** HONEY_BOTTLE */
    public static final Item f_42787_ = register("honey_bottle", new Item(new Item.Properties().m_41487_(16)));
    /** LEATHER_CHESTPLATE */
    public static final Item f_42408_ = register("leather_chestplate", new DyeableArmorItem(ArmorMaterials.LEATHER, new Item.Properties().m_41487_(1)));
    /** WRITTEN_BOOK */
    public static final Item f_42615_ = register("written_book", new WrittenBookItem(new Item.Properties().m_41487_(16)));

    /** OAK_SAPLING */
    public static final Item f_42799_ = register("oak_sapling", new BlockItem(Blocks.f_50746_, new Item.Properties()));
    /** CANDLE's item (the tree names only its tag; it is had by Blocks.f_152482_.m_5456_()) */
    private static final Item CANDLE = register("candle", new BlockItem(Blocks.f_152482_, new Item.Properties()));
    private Items() {}

    /**
     * Each item goes into ForgeRegistries.ITEMS as this class loads, whereas the real class
     * registers vanilla items into the built-in item registry.
     */
    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
