/*
 * Bootstraps the mod: the constructor wires item registration, every config file and every
 * game-event listener, so all later behaviour reaches the subsystems through callbacks registered
 * here. The mod bus carries loading-time steps (capabilities, network setup, creative tab), while
 * Forge's main bus carries commands, tick jobs and world events. Server ticks are filtered to the
 * END phase and, for heavier jobs, to one tick in every 10, 100, 200 or 400 at fixed offsets.
 * Features tied to other mods are wired only when those mods are present, though their config
 * files are always registered.
 */
package xyz.fennerix.villagers;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.fennerix.villagers.burh.BurhConfig;
import xyz.fennerix.villagers.burh.Burhs;
import xyz.fennerix.villagers.burh.Moot;
import xyz.fennerix.villagers.burh.Raids;
import xyz.fennerix.villagers.colony.HoldConfig;
import xyz.fennerix.villagers.colony.Holds;
import xyz.fennerix.villagers.fyrd.Fyrd;
import xyz.fennerix.villagers.fyrd.FyrdConfig;
import xyz.fennerix.villagers.fyrd.Hooks;
import xyz.fennerix.villagers.grow.Grow;
import xyz.fennerix.villagers.grow.GrowConfig;
import xyz.fennerix.villagers.life.LifeCapability;
import xyz.fennerix.villagers.life.LifeEvents;
import xyz.fennerix.villagers.net.Net;
import xyz.fennerix.villagers.steward.CareConfig;
import xyz.fennerix.villagers.steward.CityConfig;
import xyz.fennerix.villagers.steward.DesertConfig;
import xyz.fennerix.villagers.steward.FreightConfig;
import xyz.fennerix.villagers.steward.Governance;
import xyz.fennerix.villagers.steward.LineConfig;
import xyz.fennerix.villagers.steward.RoadsConfig;
import xyz.fennerix.villagers.steward.Sanctuary;
import xyz.fennerix.villagers.steward.SanctuaryConfig;
import xyz.fennerix.villagers.steward.Steward;
import xyz.fennerix.villagers.steward.StewardConfig;
import xyz.fennerix.villagers.steward.TownInventory;
import xyz.fennerix.villagers.steward.WorksConfig;

@Mod(AurenVillagers.MOD_ID)
public final class AurenVillagers {

    /**
     * Serves as the namespace for ITEMS, so the items become auren_villagers:betrothal_ring and
     * auren_villagers:muster_token.
     */
    public static final String MOD_ID = "auren_villagers";
    public static final Logger LOG = LoggerFactory.getLogger("AurenVillagers");

    /**
     * Holds the item suppliers until registry time; the lambdas below run then, not when the class
     * loads.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    /** The betrothal ring; one to a stack. */
    public static final RegistryObject<Item> BETROTHAL_RING = ITEMS.register("betrothal_ring",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /** The muster token; up to sixteen to a stack. */
    public static final RegistryObject<Item> MUSTER_TOKEN = ITEMS.register("muster_token",
            () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    public AurenVillagers() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attaching ITEMS must happen here in the constructor, before the registry event fires, or
        // neither item is ever registered.
        ITEMS.register(modBus);
        modBus.addListener(LifeCapability::register);
        modBus.addListener(this::setup);
        modBus.addListener(this::creativeTabs);

        // The one SERVER config uses Forge's default file name and is loaded per world, while each
        // COMMON config below gets its own named file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        // Registering the class rather than an instance means only its static subscriber methods
        // are bound.
        MinecraftForge.EVENT_BUS.register(LifeEvents.class);

        // burhs and the fyrd
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BurhConfig.SPEC, "auren-burhs.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FyrdConfig.SPEC, "auren-fyrd.toml");
        // lineage
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GrowConfig.SPEC, "auren-grow.toml");
        // the steward
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, StewardConfig.SPEC, "auren-steward.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CityConfig.SPEC, "auren-steward-city.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CareConfig.SPEC, "auren-steward-care.toml");
        // freight, roads, works, desert and lines
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FreightConfig.SPEC, "auren-freight.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, RoadsConfig.SPEC, "auren-steward-roads.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WorksConfig.SPEC, "auren-steward-works.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DesertConfig.SPEC, "auren-steward-desert.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LineConfig.SPEC, "auren-steward-line.toml");
        // sanctuary
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SanctuaryConfig.SPEC, "auren-sanctuary.toml");
        // Forge infers each listener's event type from the method's parameter, so these method
        // references need no explicit event class.
        MinecraftForge.EVENT_BUS.addListener(Sanctuary::onFinalize);
        MinecraftForge.EVENT_BUS.addListener(Sanctuary::onPositionCheck);
        // ServerTickEvent fires at both START and END of every tick; testing the phase keeps each
        // job to one run per tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
            if (t.phase == TickEvent.Phase.END) Sanctuary.tick(t.getServer());
        });
        // holds; their commands and ticks only run with MineColonies and Auren loaded
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HoldConfig.SPEC, "auren-colonies.toml");
        // Both mods must be loaded; otherwise none of the governance, inventory or hold commands
        // and ticks are registered, though HoldConfig's file still is.
        if (ModList.get().isLoaded("minecolonies")
                && ModList.get().isLoaded("auren")) {
            // Brigadier merges literals of the same name, so this and the other staff
            // registrations all end up as children of one /burh staff node, each gated by
            // m_6761_(2) on the command source.
            MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                    e.getDispatcher().register(Commands.m_82127_("burh")
                            .then(Commands.m_82127_("staff").requires(s -> s.m_6761_(2))
                                    .then(Governance.node()))));
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
                if (t.phase == TickEvent.Phase.END) {
                    // Governance runs before TownInventory within this one listener, on every
                    // tick.
                    Governance.tick(t.getServer());
                    TownInventory.tick(t.getServer());
                }
            });
            MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                    e.getDispatcher().register(Commands.m_82127_("burh")
                            .then(Commands.m_82127_("staff").requires(s -> s.m_6761_(2))
                                    .then(Holds.node()))));
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
                if (t.phase != TickEvent.Phase.END) return;
                // Holds.tick runs once per 100 ticks at offset 53 (ticks 53, 153, 253), while
                // switches runs ten times as often, at 7, 17, 27 and so on.
                if (t.getServer().m_129921_() % 100 == 53) Holds.tick(t.getServer());
                if (t.getServer().m_129921_() % 10 == 7) Holds.switches(t.getServer());
            });
        }
        // lineage commands
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e)
                -> Grow.register(e.getDispatcher()));
        // steward commands and tick
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                e.getDispatcher().register(Commands.m_82127_("burh")
                        .then(Commands.m_82127_("staff").requires(s -> s.m_6761_(2))
                                .then(Steward.node()))));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
            if (t.phase == TickEvent.Phase.END) Steward.tick(t.getServer());
        });
        // lineage tick
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
            if (t.phase == TickEvent.Phase.END) Grow.tick(t.getServer());
        });
        // the fyrd
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e)
                -> Fyrd.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
            // Fyrd work runs once per 100 ticks, at 29, 129, 229.
            if (t.phase == TickEvent.Phase.END && t.getServer().m_129921_() % 100 == 29)
                Fyrd.tick(t.getServer());
        });
        // Called once, at construction, and only when the recruits mod is loaded.
        if (ModList.get().isLoaded("recruits")) Hooks.recruits();
        // raids and the moot
        MinecraftForge.EVENT_BUS.addListener(Raids::onDeath);
        MinecraftForge.EVENT_BUS.addListener(Moot::onUseBlock);
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e)
                -> Moot.register(e.getDispatcher()));
        // Runs after the server has fully stopped, so no raid tick follows it.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e)
                -> Raids.stopAll());
        // the slow, staggered burh and raid ticks; they only run while burhs are enabled
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent t) -> {
            if (t.phase != TickEvent.Phase.END) return;
            // The flag is read on every END tick; while it is off, none of the three jobs below
            // run.
            if (!BurhConfig.ENABLED.get()) return;
            // Read once so the three modulo tests below agree on one value.
            int tick = t.getServer().m_129921_();
            ServerLevel lvl = t.getServer().m_129783_();
            // The offsets keep these jobs apart: tickLook runs at 41, 241, 441, tickTurns at 83,
            // 483, and tickRaids at 67, 167, 267, so no two of the three ever share a tick.
            if (tick % 200 == 41) Burhs.tickLook(lvl);
            if (tick % 400 == 83) Burhs.tickTurns(lvl);
            if (tick % 100 == 67) Raids.tickRaids(lvl);
        });
    }

    private void setup(final FMLCommonSetupEvent event) {
        // enqueueWork defers Net::register to the main thread after the parallel common-setup
        // stage, so it does not run alongside other mods' setup.
        event.enqueueWork(Net::register);
    }

    private void creativeTabs(final BuildCreativeModeTabContentsEvent event) {
        // This event fires once for each tab being built; only the tab whose key is f_256968_
        // receives the ring.
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.accept(BETROTHAL_RING);
        }
    }
}
