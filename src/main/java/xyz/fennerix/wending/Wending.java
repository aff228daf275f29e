/*
 * Entry point of the auren_wending mod, run once when the mod loads. It registers the server and
 * client config files, hands the mod event bus to the content, sound, mob and loot registries, and
 * attaches the game-event listeners for mana, powers, godhood, bosses and the other features to
 * the Forge bus. Client-only receivers are wired in only on the client side. At server start it
 * refuses to load a world whose saved Wyrdstones exceed the cap, and it validates recipes, relics
 * and houses. On every data reload it registers the data loaders again.
 */
package xyz.fennerix.wending;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import xyz.fennerix.wending.client.Client;
import xyz.fennerix.wending.client.GodAura;

@Mod(Wending.ID)
public final class Wending {
    public static final String ID = "auren_wending";
    public static final Logger LOG = LogUtils.getLogger();

    public Wending() {
        // Config specs exist before any world load.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.STRICT, "wending-server.toml");
        ModLoadingContext.get()
                .registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "wending-client.toml");

        // Registries attach to the mod bus here, before registration events fire.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        AwakeningContent.init(bus);
        Content.init(bus);
        Sounds.REG.register(bus);
        Mobs.init(bus);
        Events.LOOT.register(bus);
        Events.init();
        Network.init();
        // Game events go on the Forge bus, not the mod bus used above.
        MinecraftForge.EVENT_BUS.addListener(Kinds::tags);
        MinecraftForge.EVENT_BUS.addListener(Brands::toolUse);
        MinecraftForge.EVENT_BUS.addListener(Admin::commands);
        MinecraftForge.EVENT_BUS.addListener(Licensing::interact);
        MinecraftForge.EVENT_BUS.addListener(Forbidden::death);
        MinecraftForge.EVENT_BUS.addListener(Forbidden::interact);
        // The nested lambda means the client classes are touched only when running on the client,
        // so a dedicated server never loads them.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Network.client and Godhood.clientMining stay unset on a dedicated server.
            Network.client = Client::receive;
            Godhood.clientMining = GodAura::miningCooldown;
        });

        MinecraftForge.EVENT_BUS.addListener(Mana::tick);
        MinecraftForge.EVENT_BUS.addListener(Powers::attacked);
        MinecraftForge.EVENT_BUS.addListener(Godhood::fall);
        MinecraftForge.EVENT_BUS.addListener(Godhood::wall);
        MinecraftForge.EVENT_BUS.addListener(Godhood::breakSpeed);
        MinecraftForge.EVENT_BUS.addListener(Godhood::harvest);
        MinecraftForge.EVENT_BUS.addListener(Godhood::logout);
        MinecraftForge.EVENT_BUS.addListener(GodPowers::tick);
        MinecraftForge.EVENT_BUS.addListener(GodPowers::stopped);
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            // Refuse to start when the saved Wyrdstones exceed the configured cap.
            if (Files.exists(State.file(e.getServer()))) {
                State state = State.get(e.getServer());
                if (state.stones.size() > Config.STONE_CAP.get()) {
                    // Throwing here aborts server startup rather than trimming the saved records.
                    throw new IllegalStateException("[Wending] Existing Wyrdstones exceed configured cap; restore the cap rather than delete records");
                }
            }
            // Recipes are checked against the configured loss at startup, after config files are
            // loaded.
            Recipes.validate(Config.LOSS.get());
            Bosses.validateRelics();
            Houses.refresh(e.getServer());
        });
        MinecraftForge.EVENT_BUS.addListener(Mana::logout);
        // A sync without a single target player follows /reload: re-check relics and log instead of failing.
        MinecraftForge.EVENT_BUS.addListener((OnDatapackSyncEvent e) -> {
            // A sync aimed at one joining player is not a reload, so it is skipped.
            if (e.getPlayer() != null) return;
            try {
                Bosses.validateRelics();
            } catch (IllegalArgumentException ex) {
                LOG.error("{} (after /reload; fix the data before the next restart, which will refuse it)",
                        ex.getMessage());
            }
        });
        TempBlocks.init();
        OtherworldHooks.register();
        Arenas.init();
        Cinematics.init();
        // Runs after startup has finished, once the startup checks above have passed.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> State.moveToShow(e.getServer()));
        // Resets sync state when the server stops, so the next server start in the same process
        // does not reuse it.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SiteSync.reset());
        // Fresh loader instances are handed over each time the server builds its data reload,
        // covering both startup and /reload.
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent e) -> {
            e.addListener(new Kinds());
            e.addListener(new Skills());
            e.addListener(new Recipes());
            e.addListener(new Formulas());
            e.addListener(new Fragments());
            e.addListener(new Witnessings());
            e.addListener(new Bosses());
            e.addListener(new Silence());
            e.addListener(new Events.Validator());
        });
    }
}
