/*
 * Declares the realm's blocks, items and the fey entity type as deferred registrations under the
 * auren_elfhame namespace; register then hooks the three registers and the entity's attributes
 * onto an event bus. Each RegistryObject is only a handle until registration has run, so the
 * suppliers and get calls resolve later. Customs and Market compare held stacks against FEY_BREAD,
 * FEY_WINE, FEY_HONEY and TRUE_NAME, and Folk builds Fey from FEY.
 */
package xyz.fennerix.elfhame;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Elfhame content: its blocks, items and the fey folk.
 */
public final class ElfContent {
    /**
     * All three registers share one namespace, so ids read auren_elfhame:fey_bread and so on.
     */
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "auren_elfhame");
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "auren_elfhame");
    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren_elfhame");

    /** Fey food: filling, and binding where [food] is on. */
    public static final RegistryObject<Item> FEY_BREAD = ITEMS.register("fey_bread",
            () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(12).m_38758_(1.4f).m_38767_())));
    /**
     * The three foods differ only in their food-property numbers and the extra builder call on
     * wine; Customs.ate treats all three alike.
     */
    public static final RegistryObject<Item> FEY_WINE = ITEMS.register("fey_wine",
            () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(1.2f).m_38765_().m_38767_())));
    public static final RegistryObject<Item> FEY_HONEY = ITEMS.register("fey_honey",
            () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(1.6f).m_38767_())));
    /** A true name; spoken in Elfhame it opens a way out (Customs.trueName). */
    public static final RegistryObject<Item> TRUE_NAME = ITEMS.register("true_name",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /** Glamour-silver, its glowing vein, the gloamwood and the hollow-hill stone. */
    public static final RegistryObject<Item> GLAMOUR_SILVER = ITEMS.register("glamour_silver",
            () -> new Item(new Item.Properties()));
    /**
     * Copies an existing block's properties and gives every state a constant 5 through m_60953_;
     * gloamwood does the same with 3.
     */
    public static final RegistryObject<Block> GLAMOUR_SILVER_BLOCK = BLOCKS.register("glamour_silver_vein",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152490_).m_60953_(s -> 5)));
    public static final RegistryObject<Block> GLOAMWOOD = BLOCKS.register("gloamwood",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50004_).m_60953_(s -> 3)));
    public static final RegistryObject<Block> HOLLOW_HILL = BLOCKS.register("hollow_hill_stone",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50079_)));

    /**
     * Each block item shares its block's name, and its supplier calls get on the block, which
     * resolves because Forge registers blocks before items.
     */
    public static final RegistryObject<Item> GLAMOUR_SILVER_BLOCK_ITEM = ITEMS.register("glamour_silver_vein",
            () -> new BlockItem(GLAMOUR_SILVER_BLOCK.get(), new Item.Properties()));
    public static final RegistryObject<Item> GLOAMWOOD_ITEM = ITEMS.register("gloamwood",
            () -> new BlockItem(GLOAMWOOD.get(), new Item.Properties()));
    public static final RegistryObject<Item> HOLLOW_HILL_ITEM = ITEMS.register("hollow_hill_stone",
            () -> new BlockItem(HOLLOW_HILL.get(), new Item.Properties()));

    /** Tokens of the Queen and of the Winter King. */
    public static final RegistryObject<Item> QUEEN_TOKEN = ITEMS.register("queen_token",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * Stack size 1 and epic rarity, like the Queen's token.
     */
    public static final RegistryObject<Item> WINTER_KING_TOKEN = ITEMS.register("winter_king_token",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /**
     * A 0.6 by 1.8 creature; the builder is given auren_elfhame:fey as its id string.
     */
    public static final RegistryObject<EntityType<Fey>> FEY = ENTITIES.register("fey",
            () -> EntityType.Builder.m_20704_(Fey::new, MobCategory.CREATURE).m_20699_(0.6f, 1.8f)
                    .m_20702_(10).m_20712_("auren_elfhame:fey"));

    /**
     * Must run on the bus before its registry events fire, or none of the handles above resolve;
     * the listener supplies Fey's attributes, which a living entity type needs before it can be
     * created.
     */
    static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(FEY.get(), Fey.attributes().m_22265_()));
    }

    private ElfContent() {}
}
