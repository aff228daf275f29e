/*
 * Wires the mod together at load time. It registers blocks and items through two deferred
 * registers, hands the mod bus to the god subsystems, and attaches server-side listeners on the
 * Forge bus that route gameplay events to the lineage, art, patron, lock, trial, ladder and risen
 * handlers. The data tables and gates load when the server is about to start, so every gameplay
 * listener runs after that load. All periodic per-player work comes from one tick listener, which
 * throttles itself to once a second, with a slower pass every ten seconds.
 */
package xyz.fennerix.galdor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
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

import xyz.fennerix.galdor.client.ClientKeys;
import xyz.fennerix.galdor.gods.Binding;
import xyz.fennerix.galdor.gods.Calling;
import xyz.fennerix.galdor.gods.GodsContent;
import xyz.fennerix.galdor.gods.Ladder;
import xyz.fennerix.galdor.gods.Risen;
import xyz.fennerix.galdor.gods.Trials;
import xyz.fennerix.galdor.net.Net;

/**
 * Auren Galdor: registers the mod's blocks and items, its config, and the server-side
 * event listeners that drive lineages, arts, patrons and the gods.
 */
@Mod("auren_galdor")
public final class AurenGaldor {

    public static final String MOD_ID = "auren_galdor";
    public static final Logger LOG = LoggerFactory.getLogger("AurenGaldor");

    /**
     * Both registers are attached to the mod bus in the constructor, and an entry declared below
     * can only be resolved with get() after that registration has fired.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);

    // ---- blocks ----------------------------------------------------------------------

    public static final RegistryObject<Block> RAISED_EARTH =
            BLOCKS.register("raised_earth", RaisedEarthBlock::new);

    public static final RegistryObject<Block> SHRINE =
            BLOCKS.register("shrine", ShrineBlock::new);
    /**
     * The supplier calls SHRINE.get() only when the item registry fires, so it depends on the
     * block registry having been filled first.
     */
    public static final RegistryObject<Item> SHRINE_ITEM =
            ITEMS.register("shrine", () -> new BlockItem(SHRINE.get(), new Item.Properties()));

    /** The Word and the Staff. */
    public static final RegistryObject<Item> WORD =
            ITEMS.register("galdor_word", Words.WordItem::new);
    public static final RegistryObject<Item> STAFF =
            ITEMS.register("galdor_staff", Words.StaffItem::new);

    /** Lineage tokens, one per line, each stacking to one. */
    public static final RegistryObject<Item> TOKEN_EADWEARD = token("eadweard");
    public static final RegistryObject<Item> TOKEN_MORGEN = token("morgen");
    public static final RegistryObject<Item> TOKEN_ICCA = token("icca");
    public static final RegistryObject<Item> TOKEN_GRENDEL = token("grendel");
    public static final RegistryObject<Item> TOKEN_IVARR = token("ivarr");
    public static final RegistryObject<Item> TOKEN_REGIN = token("regin");
    public static final RegistryObject<Item> TOKEN_NAEDRE = token("naedre");

    /**
     * Registers the id "token_" + lineage, so token("icca") becomes token_icca. Only seven of the
     * eight lines in Data.LINEAGES get a token here, and rinc has none.
     */
    private static RegistryObject<Item> token(String lineage) {
        return ITEMS.register("token_" + lineage, () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public AurenGaldor() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        // The registers must be handed to the bus during construction, before the registry events
        // fire, or their entries are never added.
        ITEMS.register(bus);
        BLOCKS.register(bus);
        GodsContent.register(bus);
        Calling.register();
        Trials.register();
        Binding.register();
        Ladder.register();
        Risen.register();

        // enqueueWork defers network and lock registration to the main thread after common setup,
        // instead of running it on the parallel setup worker.
        bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            Net.register();
            Locks.register();
        }));
        // Creative tabs.
        bus.addListener(this::creativeTabs);

        // The file name is given explicitly, so the common config is stored as auren-galdor.toml.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GaldorConfig.SPEC, "auren-galdor.toml");
        // The nested supplier means ClientKeys is only touched when running on the client, so a
        // dedicated server never loads that class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKeys.init(bus));

        IEventBus f = MinecraftForge.EVENT_BUS;
        // The data and the gates load before the server starts.
        f.addListener((ServerAboutToStartEvent e) -> {
            // Data.load catches its own failures and returns them as a string, so Locks.loadGates
            // still runs even when the tables were refused.
            Data.load();
            Locks.loadGates();
        });
        f.addListener((RegisterCommandsEvent e) -> GaldorCommands.register(e.getDispatcher()));
        f.addListener(this::playerTick);
        f.addListener(Lineages::onBreakSpeed);
        f.addListener(Lineages::onEffect);
        // LOWEST, so the damage is seen after the other handlers have had their say.
        f.addListener(EventPriority.LOWEST, Stirring::onDamage);
        f.addListener(Stirring::onPickup);
        f.addListener(Stirring::onWake);
        f.addListener(Arts::onHurt);
        // At HIGH priority the death and lock listeners run ahead of the NORMAL-priority listeners
        // of the same event types, such as Patrons::onUseBlock and the trial right-click listener
        // below.
        f.addListener(EventPriority.HIGH, Arts::onDeath);
        f.addListener(EventPriority.HIGH, Locks::onUseItem);
        f.addListener(EventPriority.HIGH, Locks::onUseBlock);
        f.addListener(EventPriority.HIGH, Locks::onUseEntity);
        f.addListener(Patrons::onPlace);
        f.addListener(Patrons::onWake);
        f.addListener(Patrons::onUseBlock);

        // HIGHEST priority puts Trials::hurt ahead of every other listener registered here for the
        // same event.
        f.addListener(EventPriority.HIGHEST, Trials::hurt);
        // A broken block goes to the trials and the ladder; a broken shrine also to Risen.
        f.addListener((BlockEvent.BreakEvent e) -> {
            // Both pattern checks drop breaks by non-server players and breaks in a client level,
            // so the handlers always receive a ServerPlayer and a ServerLevel.
            if (!(e.getPlayer() instanceof ServerPlayer p)) return;
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            Trials.broke(level, e.getPos(), p, e.getState());
            Ladder.broke(p, e.getState());
            // Trials and Ladder hear of every break by a server player, while Risen hears only of
            // breaks whose state is the shrine block.
            if (e.getState().m_60713_(SHRINE.get())) Risen.broke(level, e.getPos());
        });
        // A block placed by a player goes to Risen.
        f.addListener((BlockEvent.EntityPlaceEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Risen.placed(p, e.getPos());
        });
        // Sleeping goes to the ladder.
        f.addListener((PlayerSleepInBedEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Ladder.slept(p, e.getPos());
        });
        // Sneaking with an empty main hand at another player offers a blessing.
        f.addListener((PlayerInteractEvent.EntityInteractSpecific e) -> {
            if (!(e.getEntity() instanceof ServerPlayer giver)) return;
            if (!(e.getTarget() instanceof ServerPlayer fallen)) return;
            // Thanks to the && order, Ladder.bless is tried only for a sneaking giver with an
            // empty main hand, and the interaction is cancelled only when bless returns true.
            if (giver.m_6144_() && giver.m_21205_().m_41619_() && Ladder.bless(giver, fallen)) {
                e.setCanceled(true);
            }
        });
        // Using a block may belong to a trial.
        f.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            // The click is cancelled only when Trials.used claims it for a trial, so an ordinary
            // block use goes on as normal.
            if (e.getLevel() instanceof ServerLevel level && Trials.used(level, e.getPos(), p)) {
                e.setCanceled(true);
            }
        });
        // Logging out drops what is held for the player.
        f.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Each subsystem is told of the logout, always in this order and only for server
            // players.
            if (e.getEntity() instanceof ServerPlayer p) {
                Arts.forget(p);
                Patrons.forget(p);
                Lineages.forgetPlayer(p);
            }
        });
    }

    private void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the staff and the shrine item are added to a tab here; the word and the lineage
        // tokens go into no tab.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(STAFF);
            event.accept(SHRINE_ITEM);
        }
    }

    /** Once a second per player, staggered by entity id; the slower work every ten seconds. */
    private void playerTick(TickEvent.PlayerTickEvent e) {
        // Running only in the END phase and only for a ServerPlayer means the body runs once per
        // tick, on the server.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // The low four bits of the entity id add an offset of 0 to 15. For example, if the counter
        // is 37 and the id ends in 3, then t is 40, and 40 % 20 is 0, so this player runs on that
        // tick while a player with offset 0 runs three ticks earlier.
        int t = p.f_19797_ + (p.m_19879_() & 0xF);
        if (t % 20 != 0) return;
        Lineages.tick(p);
        Arts.tick(p);
        // Because 200 is a multiple of 20, the ten-second pass always falls on a tick that has
        // also run the one-second work above.
        if (t % 200 == 0) {
            Stirring.tick(p);
            Patrons.tick(p);
            Ladder.tick(p);
            Risen.returnIfDue(p);
            // Early in each day, when "risen" is on.
            if (p.m_9236_().m_46468_() % 24000L < 200L && GaldorConfig.on("risen")) {
                Risen.season(p.f_8924_);
            }
        }
    }

}
