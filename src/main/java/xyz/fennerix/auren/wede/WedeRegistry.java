/*
 * Declares every auren block, item, block entity type, entity type and crafting serializer as a
 * deferred registry entry, and hooks them to the mod bus in register. Each entry is built by a
 * supplier that runs when its registry fills. Some suppliers call get() on another entry, such as
 * seeds on a crop or a block item on its block. Those rely on blocks being filled before items and
 * block entity types. register also supplies the black dog's attributes.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.aedre.DowsingRodItem;
import xyz.fennerix.auren.aedre.LoreBookItem;
import xyz.fennerix.auren.aedre.Stones;
import xyz.fennerix.auren.folc.BlackDog;
import xyz.fennerix.auren.folc.Folc;
import xyz.fennerix.auren.freight.Freight;
import xyz.fennerix.auren.gaming.GamingTables;
import xyz.fennerix.auren.godas.SiphonBlock;
import xyz.fennerix.auren.land.ShopChests;
import xyz.fennerix.auren.land.SurveyorsRod;
import xyz.fennerix.auren.market.Bank;
import xyz.fennerix.auren.market.MarketChestBlock;
import xyz.fennerix.auren.yrfe.GraveMarkerBlock;

/**
 * Blocks, items, entities and recipe serializers registered under {@code auren}.
 */
public final class WedeRegistry {

    private WedeRegistry() {
    }

    /**
     * All registers share the auren namespace, so an id such as woad becomes auren:woad.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "auren");
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "auren");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "auren");
    private static final DeferredRegister<RecipeSerializer<?>> RECIPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "auren");

    /**
     * Stack size one, like the hood and the brooch.
     */
    public static final RegistryObject<Item> CYNN_CLOAK = ITEMS.register("cynn_cloak",
            () -> new CynnCloakItem(one()));

    public static final RegistryObject<Item> HOOD = ITEMS.register("hood",
            () -> new Item(one()));

    /**
     * Starts from the one-per-stack properties and adjusts them further.
     */
    public static final RegistryObject<Item> BROOCH = ITEMS.register("brooch",
            () -> new BroochItem(one().m_41486_()));

    // The dye crops; see Growing for where they take.
    public static final RegistryObject<Block> WOAD_CROP =
            BLOCKS.register("woad", () -> new DyeCropBlock(Growing.Kind.WOAD, crop()));

    public static final RegistryObject<Block> MADDER_CROP =
            BLOCKS.register("madder", () -> new DyeCropBlock(Growing.Kind.MADDER, crop()));

    public static final RegistryObject<Block> WELD_CROP =
            BLOCKS.register("weld", () -> new DyeCropBlock(Growing.Kind.WELD, crop()));

    /**
     * The dye items carry no behaviour of their own. Their ids match the crop blocks' ids, which
     * is allowed because blocks and items are separate registries.
     */
    public static final RegistryObject<Item> WOAD = ITEMS.register("woad",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> MADDER = ITEMS.register("madder",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> WELD = ITEMS.register("weld",
            () -> new Item(new Item.Properties()));

    /**
     * ItemNameBlockItem places the crop block while naming the item by its own id. These are the
     * items that Kind.seeds hands out and that broken grass drops.
     */
    public static final RegistryObject<Item> WOAD_SEEDS = ITEMS.register("woad_seeds",
            () -> new ItemNameBlockItem(WOAD_CROP.get(), new Item.Properties()));

    public static final RegistryObject<Item> MADDER_SEEDS = ITEMS.register("madder_seeds",
            () -> new ItemNameBlockItem(MADDER_CROP.get(), new Item.Properties()));

    public static final RegistryObject<Item> WELD_SEEDS = ITEMS.register("weld_seeds",
            () -> new ItemNameBlockItem(WELD_CROP.get(), new Item.Properties()));

    /**
     * Properties are copied from one vanilla block, with its sound overridden. The market and shop
     * chests use the same pair.
     */
    public static final RegistryObject<Block> WARDROBE = BLOCKS.register("wardrobe",
            () -> new WardrobeBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_).m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Item> WARDROBE_ITEM = ITEMS.register("wardrobe",
            () -> new BlockItem(WARDROBE.get(), new Item.Properties()));

    /**
     * Valid only on the wardrobe block and built with no data-fixer type. WardrobeBlockEntity's
     * constructor reads this entry, so it must exist before any wardrobe is placed or loaded.
     */
    public static final RegistryObject<BlockEntityType<WardrobeBlockEntity>> WARDROBE_ENTITY =
            BLOCK_ENTITIES.register("wardrobe", () -> BlockEntityType.Builder
                    .m_155273_(WardrobeBlockEntity::new, WARDROBE.get()).m_58966_(null));

    public static final RegistryObject<Block> MARKET_CHEST = BLOCKS.register("market_chest",
            () -> new MarketChestBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_).m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Item> MARKET_CHEST_ITEM = ITEMS.register("market_chest",
            () -> new BlockItem(MARKET_CHEST.get(), new Item.Properties()));

    /**
     * Hardness 5 and blast resistance 1200. The standing stone, barrow stone, siphon and grave
     * marker also take 1200 resistance.
     */
    public static final RegistryObject<Block> BANK = BLOCKS.register("bank",
            () -> new Bank.Block_(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60913_(5.0f, 1200.0f)));

    public static final RegistryObject<Item> BANK_ITEM = ITEMS.register("bank",
            () -> new BlockItem(BANK.get(), new Item.Properties()));

    public static final RegistryObject<Block> SHOP_CHEST = BLOCKS.register("shop_chest",
            () -> new ShopChests.Chest(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_).m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Item> SHOP_CHEST_ITEM = ITEMS.register("shop_chest",
            () -> new BlockItem(SHOP_CHEST.get(), new Item.Properties()));

    /**
     * Copies its vanilla block's properties unchanged.
     */
    public static final RegistryObject<Block> DEPOT = BLOCKS.register("town_depot",
            () -> new Freight.Depot(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_)));

    public static final RegistryObject<Item> DEPOT_ITEM = ITEMS.register("town_depot",
            () -> new BlockItem(DEPOT.get(), new Item.Properties()));

    public static final RegistryObject<Block> GAMING_TABLE = BLOCKS.register("gaming_table",
            () -> new GamingTables.Table(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50091_)));

    public static final RegistryObject<Item> GAMING_TABLE_ITEM = ITEMS.register("gaming_table",
            () -> new BlockItem(GAMING_TABLE.get(), new Item.Properties()));

    public static final RegistryObject<Item> CARGO_CRATE = ITEMS.register("cargo_crate",
            () -> new Item(one()));

    public static final RegistryObject<Item> SURVEYORS_ROD = ITEMS.register("surveyors_rod",
            () -> new SurveyorsRod(one()));

    public static final RegistryObject<Item> DOWSING_ROD = ITEMS.register("dowsing_rod",
            () -> new DowsingRodItem(one()));

    public static final RegistryObject<Item> LORE_BOOK = ITEMS.register("lore_book",
            () -> new LoreBookItem(one()));

    public static final RegistryObject<Block> STANDING_STONE = BLOCKS.register("standing_stone",
            () -> new Stones.StandingStoneBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50079_).m_60913_(3.0f, 1200.0f)));

    public static final RegistryObject<Item> STANDING_STONE_ITEM = ITEMS.register("standing_stone",
            () -> new BlockItem(STANDING_STONE.get(), new Item.Properties()));

    /**
     * Uses the same Folc.MarkerBlock class as the barrow stone. Apart from their properties, the
     * two differ by the last argument: false here and true there.
     */
    public static final RegistryObject<Block> ROWAN_SPRIG = BLOCKS.register("rowan_sprig",
            () -> new Folc.MarkerBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50035_).m_60910_().m_60966_().m_60955_(), false));

    public static final RegistryObject<Item> ROWAN_SPRIG_ITEM = ITEMS.register("rowan_sprig",
            () -> new BlockItem(ROWAN_SPRIG.get(), new Item.Properties()));

    public static final RegistryObject<Block> BARROW_STONE = BLOCKS.register("barrow_stone",
            () -> new Folc.MarkerBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50079_).m_60913_(50.0f, 1200.0f), true));

    public static final RegistryObject<Item> BARROW_STONE_ITEM = ITEMS.register("barrow_stone",
            () -> new BlockItem(BARROW_STONE.get(), new Item.Properties()));

    // Gives off light level 7.
    public static final RegistryObject<Block> SIPHON = BLOCKS.register("siphon",
            () -> new SiphonBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50706_).m_60913_(25.0f, 1200.0f)
                    .m_60999_().m_60953_(s -> 7)));

    public static final RegistryObject<Item> SIPHON_ITEM = ITEMS.register("siphon",
            () -> new BlockItem(SIPHON.get(), new Item.Properties()));

    public static final RegistryObject<Block> GRAVE_MARKER = BLOCKS.register("grave_marker",
            () -> new GraveMarkerBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60913_(2.0f, 1200.0f)
                            .m_60955_()));

    /**
     * Stack size one is set inline here, the same as one() would give.
     */
    public static final RegistryObject<Item> GRAVE_MARKER_ITEM = ITEMS.register("grave_marker",
            () -> new BlockItem(GRAVE_MARKER.get(), new Item.Properties().m_41487_(1)));

    /**
     * Static fields initialise from top to bottom, so ENTITIES must stay above BLACK_DOG, or
     * registering on it would throw.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren");

    /**
     * A misc-category entity, 0.9 wide and 1.2 tall, built under the same id it registers with.
     */
    public static final RegistryObject<EntityType<BlackDog>> BLACK_DOG = ENTITIES.register("black_dog",
            () -> EntityType.Builder.m_20704_(BlackDog::new, MobCategory.MISC).m_20699_(0.9f, 1.2f)
                    .m_20702_(10).m_20716_().m_20712_("black_dog"));

    /**
     * The serializer only needs to build DyeGarmentRecipe. A recipe file whose type is
     * auren:dye_garment selects it.
     */
    public static final RegistryObject<RecipeSerializer<DyeGarmentRecipe>> DYE_GARMENT =
            RECIPES.register("dye_garment", () -> new SimpleCraftingRecipeSerializer<>(DyeGarmentRecipe::new));

    // Item properties with a stack size of one.
    private static Item.Properties one() {
        // Fresh properties on every call, so no two items share one object.
        return new Item.Properties().m_41487_(1);
    }

    // Block properties shared by the dye crops.
    private static BlockBehaviour.Properties crop() {
        // Each crop gets its own copy of the same vanilla block's properties.
        return BlockBehaviour.Properties.m_60926_(Blocks.f_50444_);
    }

    public static void register(IEventBus modBus) {
        // Each register must be attached before the mod bus fires registry events, or its entries
        // never exist.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        RECIPES.register(modBus);
        ENTITIES.register(modBus);
        // The black dog takes the wolf's attributes.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(BLACK_DOG.get(), Wolf.m_30425_().m_22265_()));
    }
}
