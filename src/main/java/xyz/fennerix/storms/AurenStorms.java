/*
 * Registers the mod's blocks and items through two deferred registers, then the constructor
 * attaches both registers to the mod event bus, adds three items to one creative tab and registers
 * two COMMON config specs. It then hooks game-bus listeners for player logout, server tick,
 * command registration, entity join and server start. The registers must be attached here, during
 * construction, or none of the RegistryObject fields would ever resolve. Radar networking is set
 * up through enqueueWork after common setup, so it runs on the main thread.
 */
package xyz.fennerix.storms;

import com.mojang.logging.LogUtils;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import xyz.fennerix.storms.net.RadarNet;
import xyz.fennerix.storms.radar.RadarAccess;
import xyz.fennerix.storms.radar.RadarBlock;
import xyz.fennerix.storms.radar.RadarConfig;
import xyz.fennerix.storms.weder.AlmanacItem;
import xyz.fennerix.storms.weder.SpentTorch;
import xyz.fennerix.storms.weder.Weder;

/**
 * Forge entry point: registers blocks, items, configs and event listeners.
 */
@Mod(AurenStorms.MOD_ID)
public final class AurenStorms {

    public static final String MOD_ID = "auren_storms";
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * Entries are only collected here; they reach the game registries once register(modBus) runs
     * in the constructor.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);

    /** Burnt-out torch: looks like a torch, gives no light and drops a torch. */
    public static final RegistryObject<Block> SPENT_TORCH = BLOCKS.register("spent_torch",
            () -> new SpentTorch.Standing(BlockBehaviour.Properties.m_60926_(Blocks.f_50081_)
                    .m_60953_(s -> 0).lootFrom(() -> Blocks.f_50081_)));
    /**
     * Loot comes from the same block as the standing variant, so both placements drop the same
     * item.
     */
    public static final RegistryObject<Block> SPENT_WALL_TORCH = BLOCKS.register("spent_wall_torch",
            () -> new SpentTorch.Wall(BlockBehaviour.Properties.m_60926_(Blocks.f_50082_)
                    .m_60953_(s -> 0).lootFrom(() -> Blocks.f_50081_)));

    /**
     * Package-private, unlike the other registry fields, so it is reachable only from this
     * package.
     */
    static final RegistryObject<Item> STORM_GLASS =
            ITEMS.register("storm_glass", StormGlassItem::new);

    public static final RegistryObject<Block> RADAR =
            BLOCKS.register("radar", () -> new RadarBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50729_).m_222994_()));
    /**
     * RADAR.get() sits inside the supplier so it runs at registration time, after the block
     * registry has filled; calling it while the class initialises would fail because the block is
     * not yet registered.
     */
    public static final RegistryObject<Item> RADAR_ITEM =
            ITEMS.register("radar", () -> new net.minecraft.world.item.BlockItem(RADAR.get(), new Item.Properties()));
    public static final RegistryObject<Item> ALMANAC = ITEMS.register("almanac", AlmanacItem::new);

    public AurenStorms() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        // enqueueWork defers RadarNet.register to the main thread instead of the parallel setup
        // thread.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(RadarNet::register));
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // Other tabs are ignored, so these three items appear only in this one tab.
            if (e.getTabKey() == CreativeModeTabs.f_256869_) {
                e.accept(STORM_GLASS);
                e.accept(RADAR_ITEM);
                e.accept(ALMANAC);
            }
        });
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON, StormConfig.SPEC);
        // The explicit file name keeps this spec apart from StormConfig.SPEC; without it both
        // COMMON specs would default to the same file.
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON,
                RadarConfig.SPEC, "auren-radar.toml");
        // Drops the player's entry from RadarAccess when they leave, keyed by the value m_20148_
        // returns for the entity.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) ->
                        RadarAccess.forget(e.getEntity().m_20148_()));

        Weder.init();

        MinecraftForge.EVENT_BUS.addListener(WeatherEngine::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(WeatherCommands::register);
        MinecraftForge.EVENT_BUS.addListener(MapExport::onEntityJoin);
        // Load the weather profiles at server start and log what was loaded.
        MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.server.ServerStartingEvent e) ->
                        LOG.info("Auren weather: {}", WeatherEngine.loadProfiles()));
    }
}
