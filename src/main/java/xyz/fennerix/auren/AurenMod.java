/*
 * Boots the mod under Forge. The constructor registers every TOML config and the deferred
 * registers of several modules, then attaches listeners for player, block, chat, tick and server
 * lifecycle events. It splits them between the mod event bus (registries, attribute creation,
 * client setup) and the global Forge bus (gameplay and server events). Where order on one event
 * matters, explicit priorities set it: Gate handlers run at HIGHEST, and the crop-growth hooks of
 * Aedre and Folc run at LOW and LOWEST. On login and logout the instance methods walk the modules
 * in a fixed order, and once the server has started a single health check against the web app logs
 * whether the API token is accepted.
 */
package xyz.fennerix.auren;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.ArsHooks;
import xyz.fennerix.auren.aedre.IronsHooks;
import xyz.fennerix.auren.aedre.Traditions;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.body.Bodies;
import xyz.fennerix.auren.body.BodiesConfig;
import xyz.fennerix.auren.body.BodyEntity;
import xyz.fennerix.auren.census.CensusItems;
import xyz.fennerix.auren.census.LookService;
import xyz.fennerix.auren.census.Npcs;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.client.ClientSetup;
import xyz.fennerix.auren.command.AurenCommands;
import xyz.fennerix.auren.compat.curios.CuriosModule;
import xyz.fennerix.auren.contest.Contests;
import xyz.fennerix.auren.display.DisplayNames;
import xyz.fennerix.auren.folc.Folc;
import xyz.fennerix.auren.folc.Hob;
import xyz.fennerix.auren.folc.Rites;
import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.auren.folc.WildHunt;
import xyz.fennerix.auren.freight.Charters;
import xyz.fennerix.auren.freight.Freight;
import xyz.fennerix.auren.gaming.GamingTables;
import xyz.fennerix.auren.gate.Gate;
import xyz.fennerix.auren.gate.GateConfig;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.land.LandAccess;
import xyz.fennerix.auren.library.Library;
import xyz.fennerix.auren.market.Bank;
import xyz.fennerix.auren.market.MarketConfig;
import xyz.fennerix.auren.market.MarketReceipts;
import xyz.fennerix.auren.menu.MenusConfig;
import xyz.fennerix.auren.names.Introductions;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.otherworld.OtherworldConfig;
import xyz.fennerix.auren.otherworld.OwContent;
import xyz.fennerix.auren.otherworld.OwSounds;
import xyz.fennerix.auren.pages.Pages;
import xyz.fennerix.auren.quest.QuestMarks;
import xyz.fennerix.auren.race.RaceSync;
import xyz.fennerix.auren.race.Races;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowSettings;
import xyz.fennerix.auren.sweep.CapsConfig;
import xyz.fennerix.auren.sweep.SweepConfig;
import xyz.fennerix.auren.sync.Sync;
import xyz.fennerix.auren.sync.SyncConfig;
import xyz.fennerix.auren.trades.Trades;
import xyz.fennerix.auren.trades.TradesConfig;
import xyz.fennerix.auren.war.Soldier;
import xyz.fennerix.auren.war.WarPresence;
import xyz.fennerix.auren.wede.Brooches;
import xyz.fennerix.auren.wede.Growing;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.yrfe.Yrfe;

/**
 * Entry point of the Auren mod: registers its configs, content and event listeners.
 */
@Mod(AurenMod.MOD_ID)
public final class AurenMod {

    /**
     * Deferred register for the soldier entity type. It creates nothing until the constructor
     * attaches it to the mod event bus, and SOLDIER can't be resolved before then. MOD_ID is a
     * compile-time constant, so using it above its declaration still gives "auren" during static
     * initialisation.
     */
    public static final DeferredRegister<EntityType<?>> SOLDIERS =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, AurenMod.MOD_ID);
    /**
     * Holder for the "soldier" type. The builder lambda runs only when the registry event fires,
     * which is before the attribute listener below calls SOLDIER.get().
     */
    public static final RegistryObject<EntityType<Soldier>> SOLDIER = SOLDIERS.register(
        "soldier",
        () -> EntityType.Builder.m_20704_(Soldier::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("soldier")
    );
    public static final String MOD_ID = "auren";
    /**
     * Shared logger; AurenServer also writes its failed deferred tasks here.
     */
    public static final Logger LOG = LogUtils.getLogger();

    public AurenMod(FMLJavaModLoadingContext context) {
        // Only this config keeps the default file name; every later call names its own file, so
        // each module's settings live in a separate TOML. All are COMMON except ShowSettings,
        // which is a CLIENT config and so is loaded only on the client.
        context.registerConfig(ModConfig.Type.COMMON, AurenConfig.SPEC);
        context.registerConfig(ModConfig.Type.COMMON, AurenConfig.WORLD_SPEC, "auren-world.toml");
        context.registerConfig(ModConfig.Type.COMMON, MarketConfig.SPEC, "auren-market.toml");
        context.registerConfig(ModConfig.Type.COMMON, SweepConfig.SPEC, "auren-sweep.toml");
        context.registerConfig(ModConfig.Type.COMMON, CapsConfig.SPEC, "auren-caps.toml");
        context.registerConfig(ModConfig.Type.COMMON, Introductions.SPEC, "auren-names.toml");
        context.registerConfig(ModConfig.Type.COMMON, WarPresence.SPEC, "auren-war.toml");

        context.registerConfig(ModConfig.Type.COMMON, GamingTables.SPEC, "auren-gaming.toml");
        // With a method reference, addListener takes the event type from the handler's parameter,
        // so each handler's signature decides which event it receives here and in all the
        // registrations below.
        MinecraftForge.EVENT_BUS.addListener(GamingTables::commands);
        MinecraftForge.EVENT_BUS.addListener(GamingTables::dealer);

        context.registerConfig(ModConfig.Type.COMMON, LandAccess.SPEC, "auren-land.toml");
        context.registerConfig(ModConfig.Type.COMMON, Contests.SPEC, "auren-contests.toml");
        context.registerConfig(ModConfig.Type.COMMON, Bank.SPEC, "auren-bank.toml");

        MinecraftForge.EVENT_BUS.addListener(Bank::commands);
        MinecraftForge.EVENT_BUS.addListener(LandAccess::commands);

        AurenNetwork.register();
        Show.init();
        context.registerConfig(ModConfig.Type.COMMON, OtherworldConfig.SPEC, "auren-otherworld.toml");
        // OwSounds and OwContent attach their registers to the mod event bus during construction,
        // before the registry events fire; attached any later, they would register nothing.
        OwSounds.SOUNDS.register(context.getModEventBus());
        OwContent.register(context.getModEventBus());
        context.registerConfig(ModConfig.Type.CLIENT, ShowSettings.SPEC, "auren-show-client.toml");
        context.registerConfig(ModConfig.Type.COMMON, MenusConfig.SPEC, "auren-menus.toml");
        context.registerConfig(ModConfig.Type.COMMON, QuestMarks.SPEC, "auren-quests.toml");
        context.registerConfig(ModConfig.Type.COMMON, BodiesConfig.SPEC, "auren-bodies.toml");

        context.registerConfig(ModConfig.Type.COMMON, GateConfig.SPEC, "auren-gate.toml");
        context.registerConfig(ModConfig.Type.COMMON, SyncConfig.SPEC, "auren-sync.toml");

        Bodies.ENTITIES.register(context.getModEventBus());

        SOLDIERS.register(context.getModEventBus());
        // Supplies the attribute set built by Soldier.attributes() for the type registered above.
        // It uses one listener per entity type, both on the mod bus, where this event is posted.
        context.getModEventBus().addListener((EntityAttributeCreationEvent event) ->
            event.put(SOLDIER.get(), Soldier.attributes().m_22265_()));

        context.getModEventBus().addListener((EntityAttributeCreationEvent event) ->
            event.put(Bodies.BODY.get(), BodyEntity.attributes().m_22265_()));

        MinecraftForge.EVENT_BUS.addListener(Bodies::onWake);
        MinecraftForge.EVENT_BUS.addListener(Bodies::onTarget);
        MinecraftForge.EVENT_BUS.addListener(Bodies::onUseBlock);

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            // Runs Bodies.tick only in the END phase and only when m_129921_() leaves remainder 53
            // modulo 100, so once in every 100 consecutive values, for example at 53, 153 and 253.
            if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 100 == 53) {
                Bodies.tick(event.getServer());
            }
        });

        // Bodies.clearShown runs while the server is stopping and is still reachable through the
        // event.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> Bodies.clearShown(event.getServer()));

        CensusItems.register(context.getModEventBus());
        WedeRegistry.register(context.getModEventBus());

        // Optional integrations are registered only when ModList reports the other mod, so their
        // hooks are skipped entirely without it. The trades config below is registered either way,
        // so its file exists even when puffish_skills is absent.
        if (ModList.get().isLoaded("curios")) CuriosModule.register();

        context.registerConfig(ModConfig.Type.COMMON, TradesConfig.SPEC, "auren-trades.toml");
        if (ModList.get().isLoaded("puffish_skills")) Trades.register();

        // Only the client distribution runs ClientSetup.init; a dedicated server never calls it.
        if (FMLEnvironment.dist.isClient()) {
            ClientSetup.init(context.getModEventBus());
        }

        // AurenServer holds the shared server and roster state, while this instance's own starting
        // and started handlers only log and run start-up checks.
        MinecraftForge.EVENT_BUS.addListener(AurenServer::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(AurenServer::onServerStopped);
        MinecraftForge.EVENT_BUS.addListener(AurenServer::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(AurenCommands::register);

        context.registerConfig(ModConfig.Type.COMMON, Freight.SPEC, "auren-town-freight.toml");
        MinecraftForge.EVENT_BUS.addListener(Freight::commands);

        context.registerConfig(ModConfig.Type.COMMON, Charters.SPEC, "auren-charters.toml");
        MinecraftForge.EVENT_BUS.addListener(Charters::commands);

        MinecraftForge.EVENT_BUS.addListener(DisplayNames::onNameFormat);
        MinecraftForge.EVENT_BUS.addListener(DisplayNames::onTabListNameFormat);
        MinecraftForge.EVENT_BUS.addListener(DisplayNames::onChat);

        MinecraftForge.EVENT_BUS.addListener(Races::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(Races::onXp);
        MinecraftForge.EVENT_BUS.addListener(Races::onVisibility);
        MinecraftForge.EVENT_BUS.addListener(Races::onFall);
        MinecraftForge.EVENT_BUS.addListener(Races::onHeal);
        MinecraftForge.EVENT_BUS.addListener(Races::onEffect);

        MinecraftForge.EVENT_BUS.addListener(Npcs::onInteract);
        MinecraftForge.EVENT_BUS.addListener(Npcs::onInteractSpecific);
        MinecraftForge.EVENT_BUS.addListener(LookService::onChat);

        MinecraftForge.EVENT_BUS.addListener(Brooches::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(Brooches::onToss);

        MinecraftForge.EVENT_BUS.addListener(Growing::onCropGrow);
        MinecraftForge.EVENT_BUS.addListener(Growing::onBonemeal);
        MinecraftForge.EVENT_BUS.addListener(Growing::onBreak);

        // This overload takes the priority, whether cancelled events are still delivered (false:
        // they are not), the event class and the handler. At LOW, Aedre sees crop growth after
        // NORMAL-priority listeners, and if one of them cancels the event, Aedre is not called.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false,
            BlockEvent.CropGrowEvent.Pre.class, Aedre::onCropGrow);
        MinecraftForge.EVENT_BUS.addListener(Traditions::onUseBlock);

        MinecraftForge.EVENT_BUS.addListener(Godas::onBreak);
        MinecraftForge.EVENT_BUS.addListener(Godas::onAttack);

        MinecraftForge.EVENT_BUS.addListener(Hob::onUseBlock);

        MinecraftForge.EVENT_BUS.addListener(Rites::onUseBlock);

        MinecraftForge.EVENT_BUS.addListener(Wards::onSpawnCheck);

        // LOWEST places Folc after Aedre's LOW handler on the same crop event. Cancelled events
        // are again not delivered, so a cancellation by Aedre or any earlier listener keeps Folc
        // from running.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
            BlockEvent.CropGrowEvent.Pre.class, Folc::onCropGrow);

        if (ModList.get().isLoaded("irons_spellbooks")) {
            IronsHooks.register();
        }
        if (ModList.get().isLoaded("ars_nouveau")) {
            ArsHooks.register();
        }

        MinecraftForge.EVENT_BUS.addListener(Introductions::onInteract);
        MinecraftForge.EVENT_BUS.addListener(this::onLogin);
        MinecraftForge.EVENT_BUS.addListener(this::onLogout);

        MinecraftForge.EVENT_BUS.addListener(Gate::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(Gate::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(Sync::onServerTick);
        // Pages and Introductions tick once per server tick, in END only; the START phase returns
        // early.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END) return;
            Pages.tick(e.getServer());
            Introductions.tick(e.getServer());
        });
        MinecraftForge.EVENT_BUS.addListener(Sync::onServerStopping);
        // HIGHEST makes the Gate handlers run before every lower-priority listener on chat,
        // commands, interaction, attacks and block breaking. If Gate cancels an event, listeners
        // registered without receiving cancelled events never see it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Gate::onChat);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Gate::onCommand);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Gate::onInteract);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Gate::onAttack);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Gate::onBreak);
    }

    // Set up a joining player's state in each module.
    private void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are handled; any other entity the event carries is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The Gate and the character are read before the roster.
            Gate.onLogin(player);
            CharacterService.onLogin(player);
            Bodies.onLogin(player);
            RosterService.onLogin(player);
            // The roster is pushed to the player only after RosterService has processed the login.
            AurenNetwork.pushRoster(player, false);
            RaceSync.onJoin(player);
            Pages.onLogin(player);
            Arrival.onLogin(player);
            // Yrfe is told about a character only when one is active. The lookup comes after
            // CharacterService.onLogin; with no active character the Optional is empty and nothing
            // is called.
            CharacterService.activeCharacterId(player.m_20148_()).ifPresent(id -> Yrfe.onCharacterActive(player, id));
            MarketReceipts.onLogin(player);
            LandAccess.onLogin(player);
            // Bank.retry gets the player's f_8924_, so pending bank work is retried at every login
            // as well as on the periodic schedule in AurenServer.
            Bank.retry(player.f_8924_);
        }
    }

    // Release server-side state for players that disconnect
    private void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Gate.onLogout(player);
            Bodies.onLogout(player);
            // Modules are released in a fixed order, with Gate and Bodies before the character and
            // roster services. AurenNetwork is keyed by the player's m_20148_() value rather than
            // the player object.
            CharacterService.onLogout(player);
            RosterService.onLogout(player);
            AurenNetwork.onLogout(player.m_20148_());
            Arrival.onLogout(player);
            Races.onLogout(player);
            Aedre.onLogout(player);
            WildHunt.onLogout(player);
            Yrfe.onLogout(player);
        }
    }

    /** The mod's version from its mod info, or {@code "dev"} when it can't be read. */
    public static String version() {
        // A missing ModList and a missing container for MOD_ID both give "dev", so the method
        // never returns null.
        return ModList.get() == null ? "dev" : ModList.get().getModContainerById(MOD_ID)
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse("dev");
    }

    private void onServerStarting(ServerStartingEvent event) {
        // Races.load() runs once on server start, and whatever it returns is written to the log.
        LOG.info("Auren: races: {}", Races.load());
        // Without a token no request to the web app is accepted, so nobody can link and the roster
        // stays as last cached. Warn loudly; the server still starts, since cached records work.
        if (!AurenConfig.hasApiToken()) {
            LOG.warn("************************************************************");
            LOG.warn("* Auren: apiToken is EMPTY in config/auren-common.toml.");
            LOG.warn("* Account linking and roster sync are OFF. Players keep the");
            LOG.warn("* last cached roster; nobody new can link. Set apiToken to");
            LOG.warn("* the web app's AUREN_MC_TOKEN and run /auren admin reload.");
            LOG.warn("* If it WAS set: Forge can reset a config it has just re-saved.");
            LOG.warn("* The file as it was is beside it, as auren-common-1.toml.bak.");
            LOG.warn("************************************************************");
        }
    }

    /**
     * Starts Aedre and loads the library, then checks once whether the web app answers and accepts
     * the token. The result is only logged; players play from the cached roster either way.
     */
    private void onServerStarted(ServerStartedEvent event) {
        // Aedre and the library load before the token check, so they start even when no token is
        // set.
        Aedre.onServerStarted(event.getServer());
        Library.load(event.getServer());
        // Without a token, no health request is made at all.
        if (!AurenConfig.hasApiToken()) {
            return;
        }
        // The base URL is read once, before the request, so the log lines name the address
        // configured when the check began.
        String base = AurenConfig.apiBaseUrl();
        // The callback only logs and changes no state, so the server goes on whatever the result.
        AurenHttp.health().thenAccept(result -> {
            if (result instanceof ApiResult.Ok) {
                LOG.info("Auren: web app at {} is reachable and accepted the token", base);
            } else if (result instanceof ApiResult.Refused<Void> refused && refused.status() == 401) {
                LOG.warn("Auren: web app at {} REJECTED apiToken (HTTP 401). Linking and sync will fail"
                    + " until it matches AUREN_MC_TOKEN.", base);
            } else {
                LOG.warn("Auren: web app at {} is not answering; players will play from the cached roster"
                    + " until it does", base);
            }
        });
    }
}
