/*
 * Mod entry point. The constructor attaches every deferred register to the mod event bus, fills
 * two creative tabs, registers the common config and subscribes the feature classes' handlers to
 * the game event bus. A server tick counter then drives the other classes' periodic work at 1-,
 * 20- and 100-tick cadences. A /year command tree forwards its subcommands to Travel, Trades,
 * Household and Customs, and ferries are loaded at server start and again by the reload
 * subcommand.
 */
package xyz.fennerix.year;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.fennerix.laf.Craeft;

@Mod("auren_year")
public final class AurenYear {
    public static final String MODID = "auren_year";
    public static final Logger LOG = LoggerFactory.getLogger("AurenYear");

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, MODID);

    // Food and drink items.
    public static final RegistryObject<Item> SALT =
            ITEMS.register("salt", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STOCKFISH =
            ITEMS.register("stockfish", () -> new Item(new Item.Properties().m_41489_(
                    new FoodProperties.Builder().m_38760_(5).m_38758_(0.6f).m_38767_())));
    /**
     * Skyr, ale and mead stack to 16, set by the same property call that gives the corn dolly a
     * stack of one.
     */
    public static final RegistryObject<Item> SKYR =
            ITEMS.register("skyr", () -> new DrinkItem(new Item.Properties().m_41487_(16).m_41489_(
                    new FoodProperties.Builder().m_38760_(5).m_38758_(0.7f).m_38767_()), net.minecraft.world.item.Items.f_42399_, false));
    /**
     * Each effect takes a duration in ticks and a chance: ale's first effect lasts 20*60 = 1200
     * ticks and always applies, while its second lasts 120 ticks and applies on about a quarter of
     * drinks.
     */
    public static final RegistryObject<Item> ALE =
            ITEMS.register("ale", () -> new DrinkItem(new Item.Properties().m_41487_(16).m_41489_(
                    new FoodProperties.Builder().m_38760_(2).m_38758_(0.3f).m_38765_()
                            .effect(() -> new MobEffectInstance(MobEffects.f_19606_, 20 * 60, 0), 1f)
                            .effect(() -> new MobEffectInstance(MobEffects.f_19604_, 20 * 6, 0), 0.25f)
                            .m_38767_()), net.minecraft.world.item.Items.f_42590_, true));
    /**
     * Mead's first effect lasts 400 ticks every time, and its second lasts 160 ticks with a 0.3
     * chance.
     */
    public static final RegistryObject<Item> MEAD =
            ITEMS.register("mead", () -> new DrinkItem(new Item.Properties().m_41487_(16).m_41489_(
                    new FoodProperties.Builder().m_38760_(3).m_38758_(0.4f).m_38765_()
                            .effect(() -> new MobEffectInstance(MobEffects.f_19605_, 20 * 20, 0), 1f)
                            .effect(() -> new MobEffectInstance(MobEffects.f_19604_, 20 * 8, 0), 0.3f)
                            .m_38767_()), net.minecraft.world.item.Items.f_42590_, true));

    // The corn dolly; stacks to one.
    public static final RegistryObject<Item> CORN_DOLLY =
            ITEMS.register("corn_dolly", () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * The simple crafting serializer builds each SaltingRecipe through the constructor reference.
     */
    public static final RegistryObject<RecipeSerializer<SaltingRecipe>> SALTING =
            SERIALIZERS.register("salting", () -> new SimpleCraftingRecipeSerializer<>(SaltingRecipe::new));

    /**
     * Counts END-phase server ticks; it is static and never reset, so the cadence in onServerTick
     * follows this count rather than the world time.
     */
    private static int tick;

    public AurenYear() {
        // Deferred registers must be attached to the mod bus here, during construction, or their
        // entries never reach the registries and the RegistryObject fields cannot be resolved.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        Runes.ENCHANTS.register(bus);
        Legacy.BLOCKS.register(bus);
        Ambience.SOUNDS.register(bus);
        ITEMS.register(bus);
        SERIALIZERS.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // Tabs are compared by key identity, and each event covers one tab, so every item
            // lands only in the tab whose block matches.
            if (e.getTabKey() == CreativeModeTabs.f_256839_) {
                e.accept(SALT);
                e.accept(STOCKFISH);
                e.accept(SKYR);
                e.accept(ALE);
                e.accept(MEAD);
                e.accept(CORN_DOLLY);
            }
            // The rune staves and the runestone item.
            if (e.getTabKey() == CreativeModeTabs.f_256869_) {
                e.accept(Runes.STAVE_FEOH);
                e.accept(Runes.STAVE_UR);
                e.accept(Runes.STAVE_THORN);
                e.accept(Runes.STAVE_EOLHX);
                e.accept(Runes.STAVE_SIGEL);
                e.accept(Runes.STAVE_TIR);
                e.accept(Legacy.RUNESTONE_ITEM);
            }
        });

        // Registers auren-year.toml as a COMMON config; YearConfig.on reads these values for every
        // feature toggle checked elsewhere.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, YearConfig.SPEC, "auren-year.toml");

        // Game-event handlers go on the Forge bus rather than the mod bus above, and each method
        // reference is subscribed for the event type of its parameter.
        IEventBus f = MinecraftForge.EVENT_BUS;
        f.addListener(Customs::onUseBlock);
        f.addListener(Household::onUseBlock);
        f.addListener(Customs::onTill);
        f.addListener(Customs::onCropGrow);
        f.addListener(Customs::onHurt);
        f.addListener(Household::onBreak);
        f.addListener(Household::onOpen);
        f.addListener(Household::onEat);
        f.addListener(Larder::onOpen);
        f.addListener(Larder::onSmelted);
        f.addListener(Larder::onEat);
        f.addListener(Trades::onCrafted);
        f.addListener(Runes::onAnvil);
        // LOW priority makes Runes.onBreak run after the listeners at default priority for the
        // same event.
        f.addListener(EventPriority.LOW, Runes::onBreak);
        f.addListener(Runes::onHurt);
        f.addListener(Legacy::onUseBlock);
        f.addListener(Travel::onRespawn);
        f.addListener(Travel::onLogin);
        f.addListener(Travel::onLogout);
        f.addListener(Travel::onCommandTeleport);
        f.addListener(Travel::onInteractEntity);
        f.addListener(this::onServerTick);
        f.addListener(this::onServerStarting);
        f.addListener(this::onCommands);

        // Craeft is touched only when the auren_laf mod is loaded, so its bonus hook is simply not
        // added otherwise.
        if (ModList.get().isLoaded("auren_laf")) {
            Craeft.BONUS.add(Trades::bonus);
        }
    }

    private void onServerStarting(ServerStartingEvent e) {
        // Loads ferries before the toggle summary, and any error string it returns is dropped
        // here, unlike in the reload command.
        Travel.loadFerries();
        LOG.info("Auren Year: customs {}, hearth {}, household {}, guestright {}, larder {}, diet {}, apprentice {}, "
                        + "travel {}, ferries {}, runes {}, funerals {}, runestones {}, sounds {}",
                s(YearConfig.CUSTOMS), s(YearConfig.HEARTH), s(YearConfig.HOUSEHOLD),
                s(YearConfig.GUESTRIGHT), s(YearConfig.LARDER), s(YearConfig.DIET), s(YearConfig.APPRENTICE),
                s(YearConfig.TRAVEL), s(YearConfig.FERRIES), s(YearConfig.RUNES), s(YearConfig.FUNERALS),
                s(YearConfig.RUNESTONES), s(YearConfig.SOUNDS));
    }

    private static String s(net.minecraftforge.common.ForgeConfigSpec.BooleanValue v) {
        // Turns one toggle into on or off for the startup log line.
        return YearConfig.on(v) ? "on" : "off";
    }

    private void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts; without this check every server tick would bump the counter
        // and run the work twice.
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = e.getServer();
        tick++;
        // Travel.tick runs every tick, the group below runs once per 20 ticks and Larder once per
        // 100, so tick 100 runs all three while tick 120 skips Larder.
        Travel.tick(server);
        if (tick % 20 == 0) {
            Customs.tick(server);
            Household.tick(server);
            Travel.ferryTick(server);
            Runes.tick(server);
            Legacy.tick(server);
            Ambience.tick(server);
        }
        if (tick % 100 == 0) Larder.tick(server);
    }

    private void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("year")
                .executes(c -> {
                    // A null day picks the no_calendar message; otherwise the reply carries the
                    // day, the month name, the year and the month's latin name.
                    var d = Cal.today(c.getSource().m_81377_());
                    c.getSource().m_288197_(() -> d == null
                            ? Component.m_237115_("auren_year.no_calendar")
                            : Component.m_237110_("auren_year.today", d.day(), d.month().name(), d.year(), d.month().latin()), false);
                    // Brigadier commands return an int result, and 1 is returned whether or not a
                    // calendar was found.
                    return 1;
                })
                .then(Commands.m_82127_("home").executes(c -> Travel.home(c.getSource().m_81375_())))
                // Marks an apprentice.
                .then(Commands.m_82127_("mark")
                        .then(Commands.m_82129_("apprentice", EntityArgument.m_91466_())
                                .executes(c -> Trades.mark(c.getSource().m_81375_(), EntityArgument.m_91474_(c, "apprentice")))))
                // Adds a member to the caller's household.
                .then(Commands.m_82127_("household")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                                        .executes(c -> Household.addMember(c.getSource().m_81375_(), EntityArgument.m_91474_(c, "who"))))))
                // Operators only; any tier other than "notable" counts as "minor".
                .then(Commands.m_82127_("mummers").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("tier", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(java.util.List.of("minor", "notable"), b))
                                        .executes(c -> Customs.mummers(c.getSource().m_81375_(),
                                                EntityArgument.m_91474_(c, "player"),
                                                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "tier").equals("notable") ? "notable" : "minor")))))
                // Operators only: reloads the ferries.
                .then(Commands.m_82127_("reload").requires(src -> src.m_6761_(2))
                        .executes(c -> {
                            // An empty error string means the ferries were accepted, and anything
                            // else is appended to the refusal message.
                            String err = Travel.loadFerries();
                            c.getSource().m_288197_(() -> Component.m_237113_(err.isEmpty() ? "ferries reloaded" : "ferries refused: " + err), true);
                            return 1;
                        })));
    }

}
