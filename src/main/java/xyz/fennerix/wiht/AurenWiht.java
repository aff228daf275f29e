/*
 * The mod's start. It queues the wihts' entity types, items, the lindworm egg and the sounds with
 * deferred registers, hands the mod bus to the bestiary (Creatures), registers the common config as
 * auren-wiht.toml and gives every type its attributes. On the Forge bus it adds the bestiary reload
 * listener, the /wiht commands, the Otherworld hooks, the spawner and the Hunt on each server tick,
 * the places at server start, the last chat line for the rules, the Green Knight's appointment, and
 * the four handlers the config promises: a robbed grave raises a draugr on the robber, a felled
 * ancient tree the Green Man on the feller, a picked-up skin binds its selkie to the holder, and
 * iron breaks a kelpie's hold.
 */
package xyz.fennerix.wiht;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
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

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.wiht.entity.Barghest;
import xyz.fennerix.wiht.entity.BlackDog;
import xyz.fennerix.wiht.entity.Draugr;
import xyz.fennerix.wiht.entity.FairFolk;
import xyz.fennerix.wiht.entity.Hob;
import xyz.fennerix.wiht.entity.HuntRider;
import xyz.fennerix.wiht.entity.Kelpie;
import xyz.fennerix.wiht.entity.Lindworm;
import xyz.fennerix.wiht.entity.Selkie;
import xyz.fennerix.wiht.entity.Wisp;
import xyz.fennerix.wiht.entity.Woodwose;
import xyz.fennerix.wiht.folk.Hooks;
import xyz.fennerix.wiht.folk.Lore;
import xyz.fennerix.wiht.folk.Powers;
import xyz.fennerix.wiht.folk.Rules;
import xyz.fennerix.wiht.folk.gen.Creatures;

/** Auren Wiht: the wihts of the old tales, their places and the Otherworld bestiary. */
@Mod("auren_wiht")
public final class AurenWiht {

    public static final String MOD_ID = "auren_wiht";
    public static final Logger LOG = LoggerFactory.getLogger("AurenWiht");

    /** Declared above every entry, which registers through them while the class initializes. */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);

    /** Every sound the wihts make, by path under auren_wiht. */
    private static final Map<String, RegistryObject<SoundEvent>> SOUND_EVENTS = new LinkedHashMap<>();

    static {
        for (String path : new String[]{"barghest.howl", "black_dog.growl", "draugr.groan", "fair_folk.pipes",
                "fair_folk.slip", "kelpie.gurgle", "kelpie.neigh", "lindworm.hiss", "lindworm.roar", "seal.bark",
                "selkie.song", "wild_hunt.horn", "wild_hunt.thunder", "wild_hunt.hounds", "wisp.chime",
                "woodwose.creak", "woodwose.roar"}) {
            SOUND_EVENTS.put(path, SOUNDS.register(path,
                    () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, path))));
        }
    }

    // ---- entities ------------------------------------------------------------------------

    public static final RegistryObject<EntityType<Hob>> HOB =
            mob("hob", Hob::new, MobCategory.CREATURE, 0.5f, 0.9f);
    public static final RegistryObject<EntityType<Wisp>> WISP =
            mob("wisp", Wisp::new, MobCategory.AMBIENT, 0.4f, 0.4f);
    public static final RegistryObject<EntityType<BlackDog>> BLACK_DOG =
            mob("black_dog", BlackDog::new, MobCategory.CREATURE, 1.0f, 1.3f);
    public static final RegistryObject<EntityType<Barghest>> BARGHEST =
            mob("barghest", Barghest::new, MobCategory.MONSTER, 1.2f, 1.5f);
    public static final RegistryObject<EntityType<Kelpie>> KELPIE =
            mob("kelpie", Kelpie::new, MobCategory.CREATURE, 1.4f, 1.6f);
    public static final RegistryObject<EntityType<Draugr>> DRAUGR =
            mob("draugr", Draugr::new, MobCategory.MONSTER, 0.7f, 2.1f);
    public static final RegistryObject<EntityType<FairFolk>> FAIR_FOLK =
            mob("fair_folk", FairFolk::new, MobCategory.CREATURE, 0.5f, 1.3f);
    public static final RegistryObject<EntityType<Woodwose>> WOODWOSE =
            mob("woodwose", Woodwose::new, MobCategory.MONSTER, 1.2f, 3.0f);
    public static final RegistryObject<EntityType<Selkie>> SELKIE =
            mob("selkie", Selkie::new, MobCategory.CREATURE, 0.9f, 1.8f);
    public static final RegistryObject<EntityType<Lindworm>> LINDWORM =
            mob("lindworm", Lindworm::new, MobCategory.MONSTER, 3.0f, 2.5f);
    public static final RegistryObject<EntityType<HuntRider>> HUNT_RIDER =
            mob("hunt_rider", HuntRider::new, MobCategory.MONSTER, 1.4f, 2.6f);
    /** The hounds are HuntRiders under their own type; HuntRider.hound builds them. */
    public static final RegistryObject<EntityType<HuntRider>> HUNT_HOUND =
            mob("hunt_hound", HuntRider::hound, MobCategory.MONSTER, 1.0f, 1.3f);

    // ---- blocks and items ------------------------------------------------------------------

    public static final RegistryObject<Block> LINDWORM_EGG = BLOCKS.register("lindworm_egg",
            () -> new LindwormEggBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0f, 9.0f)));
    public static final RegistryObject<Item> LINDWORM_EGG_ITEM = ITEMS.register("lindworm_egg",
            () -> new BlockItem(LINDWORM_EGG.get(), new Item.Properties()));
    public static final RegistryObject<Item> BARGHEST_FANG = ITEMS.register("barghest_fang",
            () -> new Item(new Item.Properties()));
    /** A skin carries its selkie's UUID, so it stacks to one. */
    public static final RegistryObject<Item> SELKIE_SKIN = ITEMS.register("selkie_skin",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LINDWORM_SCALE = ITEMS.register("lindworm_scale",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LINDWORM_HEART = ITEMS.register("lindworm_heart",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /** Queues an entity type; the builder runs only when Forge fills the registry. */
    private static <T extends net.minecraft.world.entity.Entity> RegistryObject<EntityType<T>> mob(String id,
            EntityType.EntityFactory<T> factory, MobCategory category, float w, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.m_20704_(factory, category)
                .m_20699_(w, h).m_20702_(10).m_20712_(MOD_ID + ":" + id));
    }

    /** The registered sound auren_wiht:path. */
    public static SoundEvent sound(String path) {
        return SOUND_EVENTS.get(path).get();
    }

    public AurenWiht() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITIES.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        Creatures.register(bus);
        bus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(HOB.get(), Hob.attributes().m_22265_());
            e.put(WISP.get(), Wisp.attributes().m_22265_());
            e.put(BLACK_DOG.get(), BlackDog.attributes().m_22265_());
            e.put(BARGHEST.get(), Barghest.attributes().m_22265_());
            e.put(KELPIE.get(), Kelpie.attributes().m_22265_());
            e.put(DRAUGR.get(), Draugr.attributes().m_22265_());
            e.put(FAIR_FOLK.get(), FairFolk.attributes().m_22265_());
            e.put(WOODWOSE.get(), Woodwose.attributes().m_22265_());
            e.put(SELKIE.get(), Selkie.attributes().m_22265_());
            e.put(LINDWORM.get(), Lindworm.attributes().m_22265_());
            e.put(HUNT_RIDER.get(), HuntRider.attributes().m_22265_());
            e.put(HUNT_HOUND.get(), HuntRider.attributes().m_22265_());
        });
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WihtConfig.SPEC, WihtConfig.FILE);

        Hooks.register();
        IEventBus f = MinecraftForge.EVENT_BUS;
        f.addListener((AddReloadListenerEvent e) -> e.addListener(new Lore()));
        f.addListener((RegisterCommandsEvent e) -> WihtCommands.register(e.getDispatcher()));
        f.addListener((ServerStartingEvent e) -> Places.load());
        f.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END) return;
            Spawner.tick(e.getServer());
            Hunt.tick(e.getServer());
        });
        f.addListener((ServerChatEvent e) -> Rules.heard(e.getPlayer(), e.getRawText()));
        f.addListener((TickEvent.PlayerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
            // Iron breaks a kelpie's hold: the rider is off at once.
            if (p.m_20202_() instanceof Kelpie k && k.holding() && FairFolk.carriesIron(p)) p.m_8127_();
            // The appointment counts three still checks, one a second.
            if (p.f_19797_ % 20 == 0) Powers.appointment(p);
        });
        f.addListener(AurenWiht::broke);
        f.addListener(AurenWiht::pickedUp);
    }

    /** A grave robbed by someone not of the dead's House, or an ancient tree felled. */
    private static void broke(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel sl)) return;
        BlockPos pos = e.getPos();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(e.getState().m_60734_());
        if (id != null && id.toString().equals("auren:grave_marker") && WihtConfig.on("draugr")) {
            for (AurenApi.Grave g : AurenApi.graves(sl.m_7654_())) {
                if (!g.pos().equals(pos) || Objects.equals(AurenApi.houseName(p), g.house())) continue;
                Draugr d = Spawner.put(sl, DRAUGR.get(), pos);
                if (d != null) { d.robber = p.m_20148_(); d.m_6710_(p); }
                return;
            }
        }
        if (e.getState().m_204336_(BlockTags.f_13106_) && WihtConfig.on("green_man")
                && (Places.inOldWood(pos) || logs(sl, pos) >= WihtConfig.ANCIENT_LOGS.get())) {
            Woodwose w = Spawner.near(sl, p, WOODWOSE.get(), 8, 1);
            if (w != null) { w.feller = p.m_20148_(); w.m_6710_(p); }
        }
    }

    /** Connected logs from a felled one, counted up to the ancient size. */
    static int logs(ServerLevel sl, BlockPos from) {
        int cap = WihtConfig.ANCIENT_LOGS.get();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(from);
        seen.add(from);
        while (!open.isEmpty() && seen.size() < cap) {
            BlockPos at = open.poll();
            for (BlockPos n : BlockPos.m_121940_(at.m_7918_(-1, -1, -1), at.m_7918_(1, 1, 1))) {
                if (seen.size() < cap && sl.m_8055_(n).m_204336_(BlockTags.f_13106_) && seen.add(n.m_7949_())) {
                    open.add(n.m_7949_());
                }
            }
        }
        return seen.size();
    }

    /** A picked-up skin binds its selkie to follow the one who holds it. */
    private static void pickedUp(PlayerEvent.ItemPickupEvent e) {
        ItemStack s = e.getStack();
        if (!(e.getEntity() instanceof ServerPlayer p) || !s.m_150930_(SELKIE_SKIN.get()) || !s.m_41782_()
                || !s.m_41783_().m_128403_("Selkie")) return;
        UUID id = s.m_41783_().m_128342_("Selkie");
        if (p.m_284548_().m_8791_(id) instanceof Selkie selkie) selkie.holder = p.m_20148_();
    }
}
