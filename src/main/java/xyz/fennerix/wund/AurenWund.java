/*
 * Registers the mod's bandage item, its COMMON config and its game-event handlers at mod
 * construction, and points every gameplay handler at the static methods in Wounds. Item
 * registration and the creative-tab hook go on the mod bus, while the gameplay handlers go on the
 * global Forge bus. Until the config is loaded, WundConfig.on() reports off and the death and
 * login handlers do nothing.
 */
package xyz.fennerix.wund;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Auren Wund: the wound on top of death. A killing blow downs the player instead
 *  (crawl, bleed out, somebody's bandage, somebody's drag); only once finished or
 *  bled out do they die. Off until enabled in the config. */
@Mod(AurenWund.MODID)
public final class AurenWund {
    public static final String MODID = "auren_wund";
    public static final Logger LOG = LoggerFactory.getLogger("AurenWund");

    /**
     * Entries on this register are only created once it is attached to the mod bus in the
     * constructor below.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);

    /** The bandage: stacks to 16, raises a downed player. */
    public static final RegistryObject<Item> BANDAGE = ITEMS.register("bandage",
            () -> new Item(new Item.Properties().m_41487_(16)));

    public AurenWund() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // The bandage is offered in exactly one creative tab; events for every other tab key
            // are ignored.
            if (e.getTabKey() == CreativeModeTabs.f_256797_) e.accept(BANDAGE);
        });
        // The spec and file name come from WundConfig, and nothing reads a value through
        // WundConfig.on() successfully until this file is loaded.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WundConfig.SPEC, WundConfig.FILE);
        IEventBus forge = MinecraftForge.EVENT_BUS;
        // LOW priority means the death handler runs after listeners at NORMAL and HIGH, so they
        // see the death before it can be turned into a downing.
        forge.addListener(EventPriority.LOW, Wounds::onDeath);
        forge.addListener(Wounds::onServerTick);
        forge.addListener(Wounds::onLogin);
        forge.addListener(Wounds::onLogout);
        forge.addListener(Wounds::onInteract);
        // HIGH priority cancels hits by or on a downed player before normal-priority listeners act
        // on them.
        forge.addListener(EventPriority.HIGH, Wounds::onAttack);
        forge.addListener(Wounds::onUseItem);
        forge.addListener(Wounds::onUseBlock);
        forge.addListener(Wounds::onBreak);
        // Logs once at server start whether wounds are on and the bleed length in seconds.
        forge.addListener((ServerStartingEvent e) ->
                LOG.info("Auren Wund: wounds {}, bleed {} s", WundConfig.on() ? "on" : "off", WundConfig.BLEED_SECONDS.get()));
    }
}
