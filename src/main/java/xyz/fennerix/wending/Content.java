/*
 * Declares the mod's mob effects, items, blocks, block entity type, menu type and recipe
 * serializer as deferred registrations under the auren_wending namespace. init then attaches each
 * register to the given event bus. Each public RegistryObject is filled only when registration
 * runs, so its get() can be called only after that. Several suppliers call get() on another entry,
 * such as the ring block entity, the bench item and the lodestone item on their blocks, so those
 * blocks must already be registered when those suppliers run.
 */
package xyz.fennerix.wending;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class Content {

    /**
     * Both effects below are empty anonymous subclasses because the MobEffect constructor is
     * protected. Each passes m_19472_ a fixed UUID string with an amount and an operation. With
     * MULTIPLY_TOTAL, an amount of -0.15 scales the final value by 0.85, while ADDITION adds 8.0
     * outright.
     */
    private static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.effect.MobEffect>
            EFFECTS = net.minecraftforge.registries.DeferredRegister.create(
                    ForgeRegistries.MOB_EFFECTS, "auren_wending");

    /** The Toll's visible residue: -15% movement speed. */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.effect.MobEffect>
            TOLL_SICK = EFFECTS.register("toll_sick", () ->
            new net.minecraft.world.effect.MobEffect(
                    net.minecraft.world.effect.MobEffectCategory.HARMFUL, 0x766783) {
            }.m_19472_(Attributes.f_22279_,
                    "50f85dc4-a226-4dbd-a58e-26a059f5c0f4",
                    -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));

    /** A stone's warding: +8 armor. */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.effect.MobEffect>
            STONE_WARD = EFFECTS.register("stone_ward", () ->
            new net.minecraft.world.effect.MobEffect(
                    net.minecraft.world.effect.MobEffectCategory.BENEFICIAL, 0x9B9386) {
            }.m_19472_(Attributes.f_22284_,
                    "bb502b33-d0ae-4ffc-b070-b9e362233f5b",
                    8.0, AttributeModifier.Operation.ADDITION));
    /**
     * All registers share the auren_wending namespace, so each name below becomes
     * auren_wending:<name>. "ring", "gravers_bench" and "leyline_lodestone" each appear in more
     * than one register, which works because each registry has its own key space.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "auren_wending");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "auren_wending");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "auren_wending");
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "auren_wending");

    public static final RegistryObject<Block> RING =
            BLOCKS.register("ring", RingBlock::new);

    /**
     * The supplier calls RING.get(), so it depends on the ring block being registered before block
     * entity types are created.
     */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<RingEntity>> RING_ENTITY =
            ENTITIES.register("ring", () -> BlockEntityType.Builder.m_155273_(
                    RingEntity::new, RING.get()).m_58966_(null));

    /**
     * IForgeMenuType.create takes a factory that also receives the extra buffer sent when the menu
     * opens, so RingMenu::new must match that three-argument shape.
     */
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<RingMenu>> RING_MENU =
            MENUS.register("ring", () -> net.minecraftforge.common.extensions.IForgeMenuType.create(
                    RingMenu::new));
    /**
     * CHALK, OCHRE_CHALK and SLATE_CHALK are built with identical arguments and differ only in
     * registry name.
     */
    public static final RegistryObject<Item> CHALK =
            ITEMS.register("chalk", () -> new FocusItem("draft", "rings"));
    public static final RegistryObject<Item> PRIMER =
            ITEMS.register("wending_primer", () -> new FocusItem("guide", "rings"));
    public static final RegistryObject<Block> BENCH =
            BLOCKS.register("gravers_bench", BenchBlock::new);
    /**
     * Calls BENCH.get() inside its supplier, so it resolves only once the gravers_bench block has
     * been registered. The same applies to LODESTONE_ITEM and LODESTONE.
     */
    public static final RegistryObject<Item> BENCH_ITEM =
            ITEMS.register("gravers_bench", () -> new net.minecraft.world.item.BlockItem(
                    BENCH.get(), new Item.Properties()));
    public static final RegistryObject<Item> GRAVER =
            ITEMS.register("brand_graver", () -> new Item(new Item.Properties().m_41503_(128)));

    public static final RegistryObject<Item> ASH_ROD =
            ITEMS.register("ash_rod", BrandItem::new);
    public static final RegistryObject<Item> IRON_ROD =
            ITEMS.register("iron_bound_rod", () -> new BrandItem(1));
    public static final RegistryObject<Item> RUNE_ROD =
            ITEMS.register("rune_carved_rod", () -> new BrandItem(2));
    public static final RegistryObject<Item> GAUNTLET =
            ITEMS.register("branding_gauntlet", BrandItem::new);
    public static final RegistryObject<Item> WYRDSTONE =
            ITEMS.register("wyrdstone", WyrdstoneItem::new);
    public static final RegistryObject<Block> LODESTONE =
            BLOCKS.register("leyline_lodestone", () -> new Block(BlockBehaviour.Properties
                    .m_284310_().m_60978_(3.0f)));
    public static final RegistryObject<Item> LODESTONE_ITEM =
            ITEMS.register("leyline_lodestone", () -> new net.minecraft.world.item.BlockItem(
                    LODESTONE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SEAL =
            ITEMS.register("collegium_seal", SealItem::new);
    public static final RegistryObject<Item> RELIC =
            ITEMS.register("sarru_kin_relic", RelicItem::new);

    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.crafting.RecipeSerializer<?>>
            RECIPES = net.minecraftforge.registries.DeferredRegister.create(
                    ForgeRegistries.RECIPE_SERIALIZERS, "auren_wending");
    /**
     * Recipe files whose type is auren_wending:guarded_shapeless load through
     * GuardedRecipe.Serializer and come out as ShapelessRecipe instances.
     */
    public static final RegistryObject<net.minecraft.world.item.crafting.RecipeSerializer<
            net.minecraft.world.item.crafting.ShapelessRecipe>> GUARDED = RECIPES.register("guarded_shapeless",
            GuardedRecipe.Serializer::new);

    public static final RegistryObject<Item> OCHRE_CHALK =
            ITEMS.register("ochre_chalk", () -> new FocusItem("draft", "rings"));
    public static final RegistryObject<Item> SLATE_CHALK =
            ITEMS.register("slate_chalk", () -> new FocusItem("draft", "rings"));

    /**
     * Must be called once, before registration events fire on this bus, or none of these entries
     * is ever created. The order of these calls only attaches listeners; the registry events
     * themselves decide the order in which entries are built.
     */
    public static void init(IEventBus bus) {
        EFFECTS.register(bus);
        RECIPES.register(bus);
        ITEMS.register(bus);
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
    }
}
