/*
 * Wires the mod together at load time. The constructor registers blocks, items, the shade entity
 * type, config and client setup on the mod bus. It then hooks game events on the Forge bus that
 * feed Rites, Ritual, ForgeRites, OldFaith and Wheel. Server start loads rite data and server stop
 * clears Rites and Ritual, so those two calls bracket each server's life. Per-player tick
 * listeners spread periodic work across ticks and players, and the blot command tree gives
 * operators reload, listing, forced holding, fragment handouts, place marking and a noise report.
 */
package xyz.fennerix.blot;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.fennerix.blot.client.ClientSetup;

/**
 * Auren Blot. Rites are built in the world: circles, offerings, conditions.
 */
@Mod(AurenBlot.MOD_ID)
public final class AurenBlot {
    public static final String MOD_ID = "auren_blot";
    public static final Logger LOG = LoggerFactory.getLogger("AurenBlot");

    /**
     * Package-private, so other classes in this package can add entries; entries are collected
     * until the constructor attaches each register to the mod bus.
     */
    static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    // The offering bowl block and its item.
    public static final RegistryObject<Block> BOWL =
            BLOCKS.register("offering_bowl", OfferingBowlBlock::new);
    /**
     * The supplier runs only during item registration, after blocks are registered, so BOWL.get()
     * resolves there; calling it any earlier would find no block yet.
     */
    public static final RegistryObject<Item> BOWL_ITEM =
            ITEMS.register("offering_bowl",
                    () -> new BlockItem(BOWL.get(), new Item.Properties()));

    // Written fragments of rites.
    public static final RegistryObject<Item> FRAGMENT =
            ITEMS.register("rite_fragment", RiteFragmentItem::new);

    /**
     * No attributes are set on this builder; the EntityAttributeCreationEvent listener in the
     * constructor attaches them from ShadeEntity.attributes().
     */
    public static final RegistryObject<EntityType<ShadeEntity>> SHADE =
            ENTITIES.register("shade", () -> EntityType.Builder
                    .<ShadeEntity>m_20704_(ShadeEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20716_()
                    .m_20712_("shade"));

    public AurenBlot() {
        IEventBus modBus =
                FMLJavaModLoadingContext.get().getModEventBus();

        Tools.init();
        // Each deferred register must be attached to modBus here, during construction, before the
        // registry events fire; the listeners added below only run later, once those events do.
        Finds.CODECS.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        // Runs after registration, so SHADE.get() resolves; the builder from
        // ShadeEntity.attributes() is finished with m_22265_ and bound to the shade type.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(SHADE.get(), ShadeEntity.attributes().m_22265_()));
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // Only the tab keyed f_256791_ receives the bowl item; the rite fragment is not added
            // to any tab here.
            if (e.getTabKey() == CreativeModeTabs.f_256791_) {
                e.accept(BOWL_ITEM);
            }
        });
        // Every feature gate read through BlotConfig comes from this spec, registered as the
        // COMMON type under its file name.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON,
                BlotConfig.SPEC, "auren-blot.toml");
        // The nested supplier keeps ClientSetup from being loaded unless the game runs on the
        // client dist, so a dedicated server never touches client classes.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSetup.init(modBus));

        IEventBus bus = MinecraftForge.EVENT_BUS;

        // Rite data is read as the server starts.
        bus.addListener((ServerAboutToStartEvent e) -> RiteData.load());
        // Clearing both on stop keeps rite and ritual state from one world out of the next server
        // started in the same process.
        bus.addListener((ServerStoppedEvent e) -> {
            Rites.clear();
            Ritual.clear();
        });

        // Turning the coat: sneak + right-click a chest piece to turn it,
        // or back.
        bus.addListener((PlayerInteractEvent.RightClickItem e) -> {
            // Acts only when f_46443_ is false on the level, the WARDS option is on and m_6144_
            // holds for the player; otherwise the right-click passes through untouched.
            if (e.getLevel().f_46443_ || !BlotConfig.WARDS.get()
                    || !e.getEntity().m_6144_()) { return; }
            ItemStack stack = e.getItemStack();
            // The pattern match binds armor; anything but an ArmorItem whose m_40402_ slot is
            // CHEST is left alone.
            if (!(stack.m_41720_() instanceof ArmorItem armor)
                    || armor.m_40402_()
                    != EquipmentSlot.CHEST) { return; }
            // Reading through m_41784_ first also provides the tag that the next line writes into
            // via m_41783_. A stack with no flag reads false, so the first turn sets it to true.
            boolean now = !stack.m_41784_().m_128471_("auren_turned");
            stack.m_41783_().m_128379_("auren_turned", now);
            // The pitch tells the direction: 0.8 when turning out, 1.2 when turning back.
            e.getLevel().m_5594_(null, e.getEntity().m_20183_(),
                    SoundEvents.f_11678_,
                    SoundSource.PLAYERS, 0.7f,
                    now ? 0.8f : 1.2f);
            // Cancelling stops the item's normal right-click use, so the same click does not also
            // use the chest piece.
            e.setCanceled(true);
        });

        // Hearing spoken rite words.
        bus.addListener((ServerChatEvent e) -> {
            // Chat reaches the ritual only while Ritual.on() holds and Ritual.HOLDING is
            // non-empty; the raw text is passed in tagged "speak".
            if (Ritual.on() && !Ritual.HOLDING.isEmpty()) {
                Ritual.heard(e.getPlayer(), "speak", e.getRawText());
            }
        });

        // Forge-rites.
        bus.addListener(ForgeRites::onUseBlock);
        bus.addListener(ForgeRites::onAttributes);
        bus.addListener(ForgeRites::onBreakSpeed);
        // The old faith.
        bus.addListener(OldFaith::onUseBlock);
        bus.addListener(OldFaith::onUseItem);

        // Ritual ticks and the wheel check, on their own beat.
        bus.addListener((TickEvent.PlayerTickEvent e) -> {
            // Only the END phase and ServerPlayer instances pass, so each player does this work
            // once per tick.
            if (e.phase != TickEvent.Phase.END
                    || !(e.player instanceof ServerPlayer sp)) { return; }
            // Ritual.tick runs when the player's f_19797_ count is a multiple of 5, for example at
            // 0, 5 and 10; it is skipped entirely while Ritual.on() is false.
            if (sp.f_19797_ % 5 == 0 && Ritual.on()) { Ritual.tick(sp); }
            // Adding m_19879_() shifts each player's slot: with a value of 7, Wheel.check fires at
            // f_19797_ 393, 793 and so on. Checks from several players therefore spread out,
            // though each player still triggers one every 400 ticks.
            if ((sp.f_19797_ + sp.m_19879_()) % 400 == 0) {
                Wheel.check(sp.m_284548_());
            }
        });
        // Dropping the leaving player from both Ritual and Rites stops per-player entries from
        // piling up across logins.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                Ritual.forget(sp);
            }
            if (e.getEntity() instanceof ServerPlayer p) {
                Rites.forget(p);
            }
        });
        bus.addListener((TickEvent.PlayerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END
                    || !(e.player instanceof ServerPlayer p)) { return; }
            // Masking with 7 gives an offset from 0 to 7. With m_19879_() at 13 the offset is 5,
            // so t reaches multiples of 10 at f_19797_ 5, 15, 25.
            int t = p.f_19797_ + (p.m_19879_() & 7);
            // Stagger the work across players.
            if (t % 10 == 0) { Rites.tick(p); }
            if (t % 100 == 0) { ForgeRites.tick(p); }
            if (t % 200 == 0) { OldFaith.tick(p); }
        });

        // Registration is deferred to commands, which builds the whole blot tree when
        // RegisterCommandsEvent fires.
        bus.addListener(this::commands);
    }

    /**
     * Shared by both unmark forms. It removes marked places within the given distance of the
     * source position, converted by BlockPos.m_274446_, and records the source's name in the
     * reason text. It reports the count and returns it as the command result, so 0 means nothing
     * was unmarked.
     */
    private static int unmark(CommandSourceStack s, int within) {
        int n = Places.remove(s.m_81372_(),
                BlockPos.m_274446_(s.m_81371_()),
                within, "unmarked by " + s.m_81368_());
        s.m_288197_(() -> Component.m_237113_(n + " place(s) unmarked within "
                + within), true);
        return n;
    }

    /**
     * One literal tree under blot. The requires check with level 3 sits at the root, so every
     * subcommand inherits it. Each branch returns a count or 1/0 as its command result.
     */
    private void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("blot")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("admin")
                        .then(Commands.m_82127_("reload").executes(c -> {
                            // RiteData.load returns a problem text. An empty one counts as success
                            // and reports the rite count; anything else is shown after REFUSED,
                            // and the command returns 0.
                            String problem = RiteData.load();
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    problem.isEmpty()
                                            ? RiteData.rites.size()
                                                    + " rites loaded"
                                            : "REFUSED: " + problem), true);
                            return problem.isEmpty() ? 1 : 0;
                        }))
                        .then(Commands.m_82127_("list").executes(c -> {
                            // Sends one line per loaded rite without the true flag the other
                            // feedback uses; the result is the number of rites.
                            RiteData.rites.values().forEach(r ->
                                    c.getSource().m_288197_(() ->
                                            Component.m_237113_(r.id + ": "
                                                    + r.circle + ", "
                                                    + r.offering + " -> "
                                                    + r.does), false));
                            return RiteData.rites.size();
                        }))
                        .then(Commands.m_82127_("hold")
                                .then(Commands.m_82129_("rite",
                                                StringArgumentType.word())
                                        .suggests((c, b) ->
                                                SharedSuggestionProvider
                                                        .m_82970_(
                                                                RiteData.rites
                                                                        .keySet(),
                                                                b))
                                        .executes(c -> {
                                            // Rites.force decides whether the named rite takes
                                            // hold on the source's player; its boolean chooses the
                                            // feedback text and a result of 1 or 0.
                                            boolean ok = Rites.force(
                                                    c.getSource()
                                                            .m_81375_(),
                                                    StringArgumentType
                                                            .getString(c,
                                                                    "rite"));
                                            c.getSource().m_288197_(() ->
                                                    Component.m_237113_(ok
                                                            ? "held"
                                                            : "it did not"
                                                            + " take hold"),
                                                    true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(Commands.m_82127_("fragment")
                                .then(Commands.m_82129_("rite",
                                                StringArgumentType.word())
                                        .suggests((c, b) ->
                                                SharedSuggestionProvider
                                                        .m_82970_(
                                                                RiteData.rites
                                                                        .keySet(),
                                                                b))
                                        .then(Commands.m_82129_("line",
                                                        IntegerArgumentType
                                                                .integer(0, 9))
                                                .executes(c -> {
                                                    // The line argument is limited to 0 through 9 by its
                                                    // integer type. The stack from RiteFragmentItem.of
                                                    // goes to the source's player through
                                                    // m_150109_().m_150079_, and the result is always 1.
                                                    c.getSource()
                                                            .m_81375_()
                                                            .m_150109_()
                                                            .m_150079_(RiteFragmentItem.of(
                                                                    StringArgumentType
                                                                            .getString(c,
                                                                                    "rite"),
                                                                    IntegerArgumentType
                                                                            .getInteger(c,
                                                                                    "line")));
                                                    return 1;
                                                })))))
                .then(Commands.m_82127_("place")
                        .then(Commands.m_82127_("mark")
                                .then(Commands.m_82129_("kind",
                                                StringArgumentType.word())
                                        .suggests((c, b) ->
                                                SharedSuggestionProvider
                                                        .m_82970_(
                                                                Places.KINDS,
                                                                b))
                                        .then(Commands.m_82129_("radius",
                                                        IntegerArgumentType
                                                                .integer(2, 48))
                                                .then(Commands.m_82129_("name",
                                                                StringArgumentType
                                                                        .greedyString())
                                                        .executes(c -> {
                                                            // kind is a free word, so it is checked against
                                                            // Places.KINDS here; an unknown kind sends an error
                                                            // and returns 0 before anything is marked.
                                                            String kind =
                                                                    StringArgumentType
                                                                            .getString(c,
                                                                                    "kind");
                                                            if (!Places.KINDS
                                                                    .contains(
                                                                            kind)) {
                                                                c.getSource()
                                                                        .m_81352_(Component
                                                                                .m_237113_(
                                                                                        "kind must be one of "
                                                                                                + Places.KINDS));
                                                                return 0;
                                                            }
                                                            BlockPos at =
                                                                    BlockPos
                                                                            .m_274446_(
                                                                                    c.getSource()
                                                                                            .m_81371_());
                                                            int r = IntegerArgumentType
                                                                    .getInteger(
                                                                            c,
                                                                            "radius");
                                                            // name is a greedy string, so it must be the last
                                                            // argument and may hold spaces. For example, "mark
                                                            // grove 12 Old Ash Hollow" gives the name "Old Ash
                                                            // Hollow".
                                                            String name =
                                                                    StringArgumentType
                                                                            .getString(
                                                                                    c,
                                                                                    "name");
                                                            // The radius is already limited to 2 through 48 by
                                                            // its argument type, and the reason text records the
                                                            // source's name.
                                                            Places.mark(c
                                                                            .getSource()
                                                                            .m_81372_(),
                                                                    at, kind,
                                                                    name, r,
                                                                    "marked by "
                                                                            + c.getSource()
                                                                            .m_81368_());
                                                            c.getSource().m_288197_(() ->
                                                                    Component.m_237113_(
                                                                            "marked "
                                                                                    + kind
                                                                                    + " \""
                                                                                    + name
                                                                                    + "\" at "
                                                                                    + at.m_123344_()
                                                                                    + ", radius "
                                                                                    + r),
                                                                    true);
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("list").executes(c -> {
                            // Places.describe is given the whole server. Each line is sent, then a
                            // count line, and the count is the command result.
                            List<String> lines =
                                    Places.describe(c.getSource()
                                            .m_81377_());
                            lines.forEach(l -> c.getSource().m_288197_(
                                    () -> Component.m_237113_(l), false));
                            c.getSource().m_288197_(() ->
                                    Component.m_237113_(lines.size()
                                            + " marked place(s)"), false);
                            return lines.size();
                        }))
                        .then(Commands.m_82127_("unmark")
                                .executes(c -> unmark(c.getSource(), 3))
                                .then(Commands.m_82129_("within",
                                                IntegerArgumentType
                                                        .integer(1, 64))
                                        .executes(c -> unmark(
                                                c.getSource(),
                                                IntegerArgumentType
                                                        .getInteger(c,
                                                                "within"))))))
                .then(Commands.m_82127_("noise").executes(c -> {
                    // Loud rites come from the whole server, while the summoned count comes from
                    // Effects.alive for the source's m_81372_. The result is the number of loud
                    // rites.
                    List<Rites.Noise> list =
                            Rites.noises(c.getSource().m_81377_());
                    list.forEach(n -> c.getSource().m_288197_(
                            () -> Component.m_237113_(n.rite() + " at "
                                    + n.pos().m_123344_()
                                    + " radius " + n.radius()),
                            false));
                    c.getSource().m_288197_(() ->
                            Component.m_237113_(list.size()
                                    + " loud rite(s) can be sensed; "
                                    + Effects.alive(c.getSource()
                                            .m_81372_())
                                    + " summoned thing(s) alive"), false);
                    return list.size();
                })));
    }
}
