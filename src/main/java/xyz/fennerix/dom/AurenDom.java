/*
 * Bootstraps the mod. It registers three items and places them in one creative tab, registers the
 * common config, and attaches Law, Holm, Thing and Engines handlers to the Forge event bus. When
 * the server starts, Places and Engines load before a summary of every module switch is logged,
 * along with the counts of Holm regions, islands and rings. Every server tick, in its end phase,
 * drives Law, Holm, Thing and Engines in that fixed order. The /dom command tree hands each
 * subcommand to those same classes. The hooks into auren_year and auren_wund are added only when
 * those mods are present, so neither mod is required.
 */
package xyz.fennerix.dom;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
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

import xyz.fennerix.wund.WundApi;
import xyz.fennerix.year.YearApi;

/**
 * Crown law and custom: crimes, fetters, sentences, the Thing, oaths, the Holm
 * and Crown engines. Every module is off by default in config/auren-dom.toml.
 */
@Mod(AurenDom.MODID)
public final class AurenDom {
    public static final String MODID = "auren_dom";
    public static final Logger LOG = LoggerFactory.getLogger("AurenDom");

    /**
     * The entries below exist only after ITEMS.register(bus) in the constructor has hooked this
     * register to the mod bus; the RegistryObjects resolve after registration has run, not at
     * class load.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    /**
     * Fetters and the oath ring are plain Items that differ only in the integer passed to the
     * properties call (4 against 1); neither has behaviour of its own in this class.
     */
    public static final RegistryObject<Item> FETTERS =
            ITEMS.register("fetters", () -> new Item(new Item.Properties().m_41487_(4)));

    public static final RegistryObject<Item> OATH_RING =
            ITEMS.register("oath_ring", () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Unlike the other two, this item is built by SchematicItem's constructor rather than as a
     * plain Item.
     */
    public static final RegistryObject<Item> CROWN_SCHEMATIC =
            ITEMS.register("crown_schematic", SchematicItem::new);

    public AurenDom() {
        // Registration, creative-tab filling and config belong on the mod bus; gameplay events go
        // on MinecraftForge.EVENT_BUS further down, and swapping the two buses would leave the
        // listeners unfired.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        // Fills only the one tab whose key matches; every other tab's build event passes through
        // untouched.
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.f_256869_) {
                e.accept(FETTERS);
                e.accept(OATH_RING);
                e.accept(CROWN_SCHEMATIC);
            }
        });
        // The file name comes from this literal, not from DomConfig.FILE, so the two must be kept
        // equal by hand.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DomConfig.SPEC, "auren-dom.toml");

        IEventBus forge = MinecraftForge.EVENT_BUS;
        // Hurt and death go to Law at LOWEST priority, so it sees these events after every
        // higher-priority listener has had its chance to change or cancel them.
        forge.addListener(EventPriority.LOWEST, Law::onHurt);
        forge.addListener(EventPriority.LOWEST, Law::onDeath);
        forge.addListener(Law::onLogin);
        forge.addListener(Law::onLogout);
        forge.addListener(Law::onInteract);
        forge.addListener(Law::onAttack);
        forge.addListener(Law::onUseItem);
        forge.addListener(Law::onUseBlock);
        forge.addListener(Law::onBreak);
        forge.addListener(Law::onPlace);
        // Holm::onPlace and Law::onPlace run at the default priority, so for one placement both
        // run before Engines::onPlace, which is registered at LOW.
        forge.addListener(Holm::onPlace);
        forge.addListener(EventPriority.LOW, Engines::onPlace);
        forge.addListener(EventPriority.LOW, Engines::onBreak);
        forge.addListener(EventPriority.LOW, Engines::onCropGrow);
        // The tick event fires in a start and an end phase; returning early on the start phase
        // keeps each handler to one call per tick.
        forge.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END) return;
            Law.onServerTick(e.getServer());
            Holm.tick(e.getServer());
            Thing.tick(e.getServer());
            Engines.tick(e.getServer());
        });
        // Places must load before Engines, and both loads happen again on /dom reload; their
        // returned error text is ignored here and shown only by that command.
        forge.addListener((ServerStartingEvent e) -> {
            Places.load();
            Engines.load();
            // The counts are read after Places.load() above, so they reflect the freshly loaded
            // files.
            LOG.info("Auren Dom: crimes {}, fetters {}, sentences {}, thing {}, oaths {}, holm {}, engines {}, writs {}, pumps {}, dismantling {}; {} Holm region(s), {} island(s), {} ring(s)",
                    onOff(DomConfig.CRIMES), onOff(DomConfig.FETTERS), onOff(DomConfig.SENTENCES), onOff(DomConfig.THING),
                    onOff(DomConfig.OATHS), onOff(DomConfig.HOLM), onOff(DomConfig.ENGINES), onOff(DomConfig.WRITS),
                    onOff(DomConfig.PUMPS), onOff(DomConfig.DISMANTLING),
                    Places.HOLM.size(), Places.ISLANDS.size(), Places.THINGS.size());
        });
        forge.addListener(this::onCommands);

        // YearApi and WundApi are referenced only inside these branches, so the mod starts without
        // auren_year or auren_wund installed.
        if (ModList.get().isLoaded("auren_year")) {
            YearApi.CLAIM_EVENTS.add(Law::claimEvent);
        }
        if (ModList.get().isLoaded("auren_wund")) {
            // A player struck by their opponent in a Holm duel is not downed.
            WundApi.NOT_DOWNED.add((vic, atk) ->
                    atk != null && Holm.inDuel(atk, vic));
        }
    }

    /**
     * Goes through DomConfig.on, so a switch read before the config is loaded prints "off" instead
     * of throwing.
     */
    private static String onOff(ForgeConfigSpec.BooleanValue v) {
        return DomConfig.on(v) ? "on" : "off";
    }

    private void onCommands(RegisterCommandsEvent e) {
        // The tree has the literal root "dom". Subcommands with a requires(...) call need the
        // source to pass the level-2 check, while wanted, thing vote, oath swear and the holm duel
        // commands are open to all. Case numbers must be at least 1 and colony at least 1. A vote
        // of any word other than "aye" is passed on as "nay", so "yes" counts as nay. Challenge
        // and champion differ only in the boolean handed to Holm.challenge (false and true).
        e.getDispatcher().register(Commands.m_82127_("dom")
                .then(Commands.m_82127_("wanted").executes(c -> {
                    // Returns 1 whatever Law.wanted does, so the command always reports success.
                    Law.wanted(c.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(c -> {
                    // String concatenation always calls both loaders, and each returns its error
                    // text. For example, if Places returns "" and Engines returns "bad list", err
                    // is "bad list" and the reply is "refused: bad list"; only when both return ""
                    // does it say reloaded.
                    String err = Places.load() + Engines.load();
                    // The second argument is true here and for report, but false for the per-line
                    // engine listing.
                    c.getSource().m_288197_(() -> Component.m_237113_(err.isEmpty()
                            ? "places reloaded" : "refused: " + err), true);
                    return 1;
                }))
                .then(Commands.m_82127_("engines").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            // Each line from Engines.describe goes out as its own message, in list
                            // order.
                            for (String l : Engines.describe(c.getSource().m_81377_()))
                                c.getSource().m_288197_(() -> Component.m_237113_(l), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("report").executes(c -> {
                            // Drain runs before report, so the report covers the state after one
                            // extra drain; the message states exactly that.
                            Engines.drain(c.getSource().m_81377_());
                            Engines.report(c.getSource().m_81377_());
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "engines drained once and reported"), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("thing")
                        .then(Commands.m_82127_("build").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("island", StringArgumentType.word())
                                        .executes(c -> Thing.build(c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "island")))))
                        .then(Commands.m_82127_("read").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("case", LongArgumentType.longArg(1))
                                        .executes(c -> Thing.read(c.getSource().m_81375_(),
                                                LongArgumentType.getLong(c, "case")))))
                        .then(Commands.m_82127_("vote")
                                .then(Commands.m_82129_("case", LongArgumentType.longArg(1))
                                        .then(Commands.m_82129_("vote", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider
                                                        .m_82970_(List.of("aye", "nay"), b))
                                                .executes(c -> Thing.vote(c.getSource().m_81375_(),
                                                        LongArgumentType.getLong(c, "case"),
                                                        StringArgumentType.getString(c, "vote").equals("aye") ? "aye" : "nay"))))))
                .then(Commands.m_82127_("oath")
                        .then(Commands.m_82127_("swear")
                                .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                                        .executes(c -> Thing.swear(c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "words"))))))
                .then(Commands.m_82127_("holm")
                        .then(Commands.m_82127_("challenge")
                                .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                                        .executes(c -> Holm.challenge(c.getSource().m_81375_(),
                                                EntityArgument.m_91474_(c, "who"), false))))
                        .then(Commands.m_82127_("champion")
                                .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                                        .executes(c -> Holm.challenge(c.getSource().m_81375_(),
                                                EntityArgument.m_91474_(c, "who"), true))))
                        .then(Commands.m_82127_("accept")
                                .executes(c -> Holm.accept(c.getSource().m_81375_())))
                        .then(Commands.m_82127_("yield")
                                .executes(c -> Holm.yield(c.getSource().m_81375_())))
                        .then(Commands.m_82127_("build").requires(s -> s.m_6761_(2))
                                .executes(c -> Holm.build(c.getSource().m_81375_())))
                        .then(Commands.m_82127_("parley").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("on").executes(c -> Holm.parley(c.getSource().m_81375_(), true)))
                                .then(Commands.m_82127_("off").executes(c -> Holm.parley(c.getSource().m_81375_(), false))))
                        .then(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("war", StringArgumentType.word())
                                        .executes(c -> Holm.clear(c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "war")))))
                        .then(Commands.m_82127_("award").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("colony", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("character", StringArgumentType.word())
                                                .executes(c -> Holm.award(c.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(c, "colony"),
                                                        StringArgumentType.getString(c, "character")))))))
        );
    }
}
