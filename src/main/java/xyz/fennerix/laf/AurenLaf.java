/*
 * Bootstraps the mod. Static fields fill deferred registers for ores, materials, bricks, a notice
 * board, one item per relic and one hoard chest per tier. The constructor attaches those registers
 * to the mod event bus, registers two common configs and routes Forge game events to the Craeft,
 * Relics, Enchants, Daily, Gafol, Hord, Pending and Ultimine handlers. Hord and Daily data are
 * loaded before each server start, and Pending is ticked every server tick and cleared when the
 * server stops. An admin command tree under "laf" reloads data and inspects or adjusts skills,
 * relics, ore rules, hoard chests and gafol.
 */
package xyz.fennerix.laf;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auren Laf: craft by doing, relics, the ground's own ores, and a few quiet
 * rules for the old continent.
 */
@Mod(AurenLaf.MOD_ID)
public final class AurenLaf {

    /**
     * Namespace for every registry id below, and the namespace searched when remapping missing
     * items.
     */
    public static final String MOD_ID = "auren_laf";
    /**
     * Shared logger; the relic restore command writes its warning here.
     */
    public static final Logger LOG = LoggerFactory.getLogger("AurenLaf");

    // ---- the ground's ores ----------------------------------------------
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * ITEMS and BLOCKS must be declared above every field and the static block that registers into
     * them, because static initialisers run in text order and an earlier use would find them still
     * null.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);

    /**
     * Holds the one custom world-gen feature; it is attached to the mod bus in the constructor
     * like the other registers.
     */
    private static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.FEATURES, MOD_ID);

    /** Ore generation gated by GuardedOreFeature. */
    public static final RegistryObject<net.minecraft.world.level.levelgen.feature.Feature<?>> GUARDED_ORE =
            FEATURES.register("guarded_ore", GuardedOreFeature::new);

    /**
     * Each ore() call registers both the block and a matching block item under the same name, so
     * these four lines add eight registry entries.
     */
    public static final RegistryObject<Block> WYLMSTAN_ORE = ore("wylmstan_ore");
    public static final RegistryObject<Block> EALDISEN_ORE = ore("ealdisen_ore");
    public static final RegistryObject<Block> UQNU_ORE = ore("uqnu_ore");
    public static final RegistryObject<Block> NIHTGLAES_ORE = ore("nihtglaes_ore");

    /**
     * Plain materials with default properties; the ores' drops and the creative tab listing refer
     * to these by field.
     */
    public static final RegistryObject<Item> WYLMSTAN = item("wylmstan");
    public static final RegistryObject<Item> RAW_EALDISEN = item("raw_ealdisen");
    public static final RegistryObject<Item> EALDISEN_INGOT = item("ealdisen_ingot");
    public static final RegistryObject<Item> UQNU = item("uqnu");
    public static final RegistryObject<Item> NIHTGLAES = item("nihtglaes");
    /**
     * Registered like the others but not put into any creative tab by the constructor.
     */
    public static final RegistryObject<Item> ESSENTIA = item("essentia");

    // --- uqnu bricks, a building block ----
    public static final RegistryObject<Block> UQNU_BRICKS = BLOCKS.register("uqnu_bricks",
            () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .m_60926_(net.minecraft.world.level.block.Blocks.f_50060_)));

    /**
     * The block is fetched inside the supplier, not when this field is set, because Forge builds
     * items only after blocks exist.
     */
    public static final RegistryObject<Item> UQNU_BRICKS_ITEM = ITEMS.register("uqnu_bricks",
            () -> new net.minecraft.world.item.BlockItem(UQNU_BRICKS.get(),
                    new net.minecraft.world.item.Item.Properties()));

    // --- notice board (daily tasks) ----------------
    public static final RegistryObject<Block> NOTICE_BOARD = BLOCKS.register("notice_board",
            Daily.NoticeBoardBlock::new);
    /**
     * Block item for the notice board, resolved lazily for the same reason as the bricks item.
     */
    public static final RegistryObject<Item> NOTICE_BOARD_ITEM = ITEMS.register("notice_board",
            () -> new net.minecraft.world.item.BlockItem(NOTICE_BOARD.get(),
                    new net.minecraft.world.item.Item.Properties()));

    // One item per relic, then one hoard chest per tier.
    static {
        // One item per key of Relics.RUNG, with the relic id used as both the registry name and
        // the item's first argument; the second argument is always 0 here.
        for (String id : Relics.RUNG.keySet()) {
            ITEMS.register(id, () -> new Relics.RelicItem(id, 0));
        }
        // One chest item per entry of Hord.TIERS; index 0 gets the id "hord_chest_" followed by
        // Hord.TIERS[0], and so on.
        for (int t = 0; t < Hord.TIERS.length; t++) {
            // The loop counter changes each pass, so it is copied into an effectively final local
            // that the lambda can capture.
            final int tier = t;
            ITEMS.register("hord_chest_" + Hord.TIERS[t],
                    () -> new Hord.ChestItem(tier));
        }
    }

    /**
     * Registers an experience-dropping block whose properties are copied from a vanilla block,
     * plus a block item of the same name, and returns only the block entry.
     */
    private static RegistryObject<Block> ore(String name) {
        RegistryObject<Block> block = BLOCKS.register(name, () -> new DropExperienceBlock(
                BlockBehaviour.Properties.m_60926_(Blocks.f_152474_)));
        // block.get() sits inside the item supplier, so it runs only once the block registry has
        // been filled.
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /**
     * Registers a bare item with default properties and returns its handle.
     */
    private static RegistryObject<Item> item(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    /**
     * Everything here runs once while the mod loads; registers must be attached to the bus before
     * registration fires, or their entries never appear.
     */
    public AurenLaf() {
        // Mod-lifecycle events (registration, setup, creative tabs) arrive on this bus, while
        // gameplay events use the Forge bus stored in F below.
        var bus = FMLJavaModLoadingContext.get().getModEventBus();

        ITEMS.register(bus);
        // Saves still holding the old coifis_spear id get coifis_katana instead.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.registries.MissingMappingsEvent e) -> {
                    // Only missing item mappings in this mod's namespace are visited; any other
                    // missing id is left to Forge's default handling.
                    for (var m : e.getMappings(
                            net.minecraftforge.registries.ForgeRegistries.Keys.ITEMS, MOD_ID)) {
                        // The match is on the path only; the namespace is already fixed by the
                        // getMappings filter.
                        if (m.getKey().m_135815_().equals("coifis_spear")) {
                            // Looks up the replacement item by its full id in this namespace and
                            // points the missing mapping at it.
                            m.remap(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                                    new net.minecraft.resources.ResourceLocation(MOD_ID, "coifis_katana")));
                        }
                    }
                });
        // Blocks, features and enchantments go onto the same mod bus as items.
        BLOCKS.register(bus);
        FEATURES.register(bus);
        Enchants.REGISTER.register(bus);
        // enqueueWork defers Craeft.registerRules to the main thread after common setup, instead
        // of running it on a parallel loading thread.
        bus.addListener((net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) ->
                e.enqueueWork(Craeft::registerRules));
        // Ultimine registration is deferred the same way, in a separate listener, so neither call
        // waits on the other.
        bus.addListener((net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) ->
                e.enqueueWork(Ultimine::register));

        // Fires once per creative tab as the tab contents are built; each branch adds items only
        // to the tab whose key it matches.
        bus.addListener((net.minecraftforge.event.BuildCreativeModeTabContentsEvent e) -> {
            // Tab keys are compared by reference, so each tab hits at most one branch.
            if (e.getTabKey() == net.minecraft.world.item.CreativeModeTabs.f_256968_) {
                e.accept(WYLMSTAN);
                e.accept(RAW_EALDISEN);
                e.accept(EALDISEN_INGOT);
                e.accept(UQNU);
                e.accept(NIHTGLAES);
            } else if (e.getTabKey() == net.minecraft.world.item.CreativeModeTabs.f_256788_) {
                // The bricks item goes to a different tab than the raw materials.
                e.accept(UQNU_BRICKS_ITEM);
            } else if (e.getTabKey() == net.minecraft.world.item.CreativeModeTabs.f_256791_) {
                // The notice board gets a third tab of its own.
                e.accept(NOTICE_BOARD_ITEM);
            }
        });

        // Main common settings, which LafConfig.ORES and LafConfig.OLD_WORLD_EDGE are read from.
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.COMMON,
                LafConfig.SPEC, "auren-laf.toml");
        // Ultimine keeps its settings in a second file, apart from the main config.
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.COMMON,
                Ultimine.SPEC, "auren-laf-ultimine.toml");

        // Forge game bus; every gameplay listener below is attached here rather than to the mod
        // bus.
        var F = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        // Hord and Daily data are loaded before each server start, so a freshly started world
        // always works from the saved data.
        F.addListener((net.minecraftforge.event.server.ServerAboutToStartEvent e) -> {
            Hord.load();
            Daily.load();
        });
        // Queued Pending work is dropped when the server stops, so nothing carries into the next
        // server started in the same process.
        F.addListener((net.minecraftforge.event.server.ServerStoppedEvent e) -> Pending.clear());
        // Craeft handlers cover breaking, break speed, hurt, damage, crafting and both anvil
        // events; each method's own parameter type picks its event.
        F.addListener(Craeft::onBreak);
        F.addListener(Craeft::onBreakSpeed);
        F.addListener(Craeft::onHurt);
        F.addListener(Craeft::onDamage);
        F.addListener(Craeft::onCrafted);
        F.addListener(Craeft::onAnvil);
        F.addListener(Craeft::onAnvilUpdate);
        // Relic handlers react to effect and hurt events.
        F.addListener(Relics::onEffect);
        F.addListener(Relics::onHurt);
        // Enchantment handlers for attributes, break speed and hurt, alongside the periodic
        // Enchants.tick below.
        F.addListener(Enchants::onAttributes);
        F.addListener(Enchants::onBreakSpeed);
        F.addListener(Enchants::onHurt);
        // Daily tasks count kills, block breaks and block or entity use.
        F.addListener(Daily::onKill);
        F.addListener(Daily::onBreak);
        F.addListener(Daily::onUseBlock);
        F.addListener(Daily::onUseEntity);
        // Gafol only listens for entity use.
        F.addListener(Gafol::onUseEntity);
        F.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
            // Waiting hoard items are handed over at login, and only while Hord.on() is true;
            // otherwise they stay queued.
            if (e.getEntity() instanceof ServerPlayer p && Hord.on()) {
                Hord.deliverWaiting(p);
            }
        });
        F.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Craeft drops whatever it holds for the player at logout.
                Craeft.forget(p);
            }
        });
        F.addListener((net.minecraftforge.event.TickEvent.ServerTickEvent e) -> {
            // Runs once per server tick, in the END phase, so Pending sees the state left after
            // that tick's work.
            if (e.phase == net.minecraftforge.event.TickEvent.Phase.END) {
                Pending.tick(e.getServer());
            }
        });
        // Every 200 ticks per player, staggered by entity id so players don't all tick together.
        F.addListener((net.minecraftforge.event.TickEvent.PlayerTickEvent e) -> {
            // Offsetting by the id's low five bits gives 32 phases: a player whose id ends in
            // binary 00101 (offset 5) fires when the first term is 195, 395, 595 and so on, while
            // offset 0 fires at 200 and 400.
            if (e.phase == net.minecraftforge.event.TickEvent.Phase.END
                    && e.player instanceof ServerPlayer p
                    && (p.f_19797_ + (p.m_19879_() & 31)) % 200 == 0) {
                // Craeft and Enchants share the same slot, so both run together for a player once
                // per cycle.
                Craeft.tick(p);
                Enchants.tick(p);
            }
        });

        // Commands are rebuilt each time the server fires the registration event, including on
        // reload.
        F.addListener(this::commands);
    }

    /**
     * Builds the whole "/laf admin ..." tree; the requires predicate on the root applies to every
     * subcommand below it.
     */
    private void commands(net.minecraftforge.event.RegisterCommandsEvent e) {
        // Branches: reload, craeft, relic (list, grant, restore, bind), ore, hord and gafol.
        e.getDispatcher().register(Commands.m_82127_("laf")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("admin")
                        .then(Commands.m_82127_("reload")
                                .executes(c -> {
                                    // Each load returns an empty string on success, else why it refused.
                                    String hordError = Hord.load();
                                    // Both loads always run, even if the Hord load refused,
                                    // because the result is checked only after both have returned.
                                    String dailyError = Daily.load();
                                    // Broadcast flag true: the reload result also goes to other
                                    // admins; on refusal both reasons are joined with a space.
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                    hordError.isEmpty() && dailyError.isEmpty()
                                                            ? "laf data reloaded"
                                                            : "REFUSED: " + hordError + " " + dailyError),
                                            true);
                                    // Returns 1 only when both loads came back empty, and 0 if
                                    // either refused.
                                    return hordError.isEmpty() && dailyError.isEmpty() ? 1 : 0;
                                }))
                        .then(Commands.m_82127_("craeft")
                                .then(Commands.m_82129_("player",
                                                net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                        .executes(c -> {
                                            // The named player is resolved from the argument, not
                                            // from the command source.
                                            var p = net.minecraft.commands.arguments.EntityArgument
                                                    .m_91474_(c, "player");
                                            // Builds one line, e.g. "Name: a=3 b=0", with one pair
                                            // per entry of Craeft.SKILLS in that collection's
                                            // order.
                                            var out = new StringBuilder(
                                                    p.m_36316_().getName() + ":");
                                            for (String s : Craeft.SKILLS) {
                                                out.append(' ').append(s).append('=')
                                                        .append(Craeft.level(p, s));
                                            }
                                            // Sent only to the caller (flag false).
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_(out.toString()),
                                                    false);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("skill",
                                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                                .suggests((c, b) ->
                                                        SharedSuggestionProvider.m_82970_(
                                                                Craeft.SKILLS, b))
                                                .then(Commands.m_82129_("xp",
                                                                com.mojang.brigadier.arguments.IntegerArgumentType
                                                                        .integer(1, 1_000_000))
                                                        .executes(c -> {
                                                            // Adds xp, limited by the argument to 1 to
                                                            // 1,000,000, to the named player's skill.
                                                            var p = net.minecraft.commands.arguments.EntityArgument
                                                                    .m_91474_(c, "player");
                                                            // The typed skill word reaches Craeft.gain as-is;
                                                            // the suggestions only offer the names in
                                                            // Craeft.SKILLS.
                                                            Craeft.gain(p,
                                                                    com.mojang.brigadier.arguments.StringArgumentType
                                                                            .getString(c, "skill"),
                                                                    com.mojang.brigadier.arguments.IntegerArgumentType
                                                                            .getInteger(c, "xp"));
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("relic")
                                .then(Commands.m_82127_("list")
                                        .executes(c -> {
                                            // Found-relic records are read from the server-wide
                                            // registry, so the list is the same whoever runs the
                                            // command.
                                            var r = Relics.Registry.get(c.getSource().m_81377_());
                                            // Walks every relic id rather than only the found
                                            // ones, so unfound relics also get a line.
                                            for (String id : Relics.RUNG.keySet()) {
                                                // A null record means nobody has found that relic;
                                                // otherwise its "player" and "where" entries are
                                                // printed.
                                                var rec = r.found.get(id);
                                                c.getSource().m_288197_(
                                                        () -> Component.m_237113_(id + ": "
                                                                + (rec == null
                                                                        ? "not found"
                                                                        : "found by " + rec.m_128461_("player")
                                                                                + " at " + rec.m_128461_("where"))),
                                                        false);
                                            }
                                            // The command result is the number of found records,
                                            // not the number of lines sent.
                                            return r.found.size();
                                        }))
                                .then(Commands.m_82127_("grant")
                                        .then(Commands.m_82129_("relic",
                                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                        Relics.RUNG.keySet(), b))
                                                .executes(c -> {
                                                    // Grant and restore both give the item to the
                                                    // source's own player, not to a named target.
                                                    var p = c.getSource().m_81375_();
                                                    // Relics.grant decides the outcome and returns a
                                                    // stack; the error text below lists the ways it can
                                                    // refuse.
                                                    var st = Relics.grant(p,
                                                            com.mojang.brigadier.arguments.StringArgumentType
                                                                    .getString(c, "relic"));
                                                    // When the returned stack fails this check, nothing
                                                    // is given and 0 is returned.
                                                    if (st.m_41619_()) {
                                                        c.getSource().m_81352_(Component.m_237113_(
                                                                "not granted: already found, relics are off, or no such relic"));
                                                        return 0;
                                                    }
                                                    // Otherwise the granted stack goes into the caller's
                                                    // inventory.
                                                    p.m_150109_().m_150079_(st);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("restore")
                                        .then(Commands.m_82129_("relic",
                                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                        Relics.RUNG.keySet(), b))
                                                .executes(c -> {
                                                    // Restore gives out a relic again without going
                                                    // through Relics.grant.
                                                    var p = c.getSource().m_81375_();
                                                    String id = com.mojang.brigadier.arguments.StringArgumentType
                                                            .getString(c, "relic");
                                                    // The relic id is looked up as an item in this mod's
                                                    // namespace, matching how the static block
                                                    // registered relic items.
                                                    var item = net.minecraftforge.registries.ForgeRegistries.ITEMS
                                                            .getValue(new net.minecraft.resources.ResourceLocation(
                                                                    MOD_ID, id));
                                                    // Refused unless the relic is already recorded as
                                                    // found and an item exists under that id.
                                                    if (!Relics.isFound(c.getSource().m_81377_(), id) || item == null) {
                                                        c.getSource().m_81352_(Component.m_237113_(
                                                                "only a relic already found can be restored"));
                                                        return 0;
                                                    }
                                                    // Gives a fresh single stack of the relic item.
                                                    p.m_150109_().m_150079_(
                                                            new net.minecraft.world.item.ItemStack(item));
                                                    // Leaves a warning in the log naming the player and
                                                    // the relic.
                                                    LOG.warn("Auren Laf: {} RESTORED the relic {} by hand",
                                                            p.m_36316_().getName(), id);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("bind")
                                        .executes(c -> {
                                            // Binding acts on the item taken from the calling
                                            // player.
                                            var p = c.getSource().m_81375_();
                                            // Relics.bind returns false in the cases listed in the
                                            // message and true when it bound.
                                            boolean ok = Relics.bind(p, p.m_21205_());
                                            // Broadcast flag true, so other admins see the bind
                                            // result.
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_(ok
                                                            ? "bound"
                                                            : "not bound: not a relic, already bound, or the House's rung is too low"),
                                                    true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(Commands.m_82127_("ore")
                                .then(Commands.m_82129_("x", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                                                .executes(c -> {
                                                    // Column coordinates only; no height is taken.
                                                    int x = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "x");
                                                    int z = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "z");
                                                    // Asks the same test the ore feature uses, with the
                                                    // current ore config and old-world edge and a fixed
                                                    // true; nothing is placed in the world.
                                                    boolean ok = GuardedOreFeature.allowed(
                                                            LafConfig.ORES.get(),
                                                            true,
                                                            x, z, LafConfig.OLD_WORLD_EDGE.get());
                                                    c.getSource().m_288197_(
                                                            () -> Component.m_237113_("ore at " + x + ", " + z + ": "
                                                                    + (ok ? "allowed" : "refused")),
                                                            false);
                                                    // Result 1 means allowed and 0 means refused, so the
                                                    // command can be used as a condition.
                                                    return ok ? 1 : 0;
                                                }))))
                        .then(Commands.m_82127_("hord")
                                .then(Commands.m_82129_("tier",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 3))
                                        .executes(c -> {
                                            // Tier is limited to 0 to 3 by the argument; the chest
                                            // from Hord.chest goes to the caller.
                                            var p = c.getSource().m_81375_();
                                            p.m_150109_().m_150079_(Hord.chest(
                                                    com.mojang.brigadier.arguments.IntegerArgumentType
                                                            .getInteger(c, "tier")));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("gafol")
                                .then(Commands.m_82129_("player",
                                                net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                        .executes(c -> {
                                            // Reports on the named player's house, not the
                                            // caller's.
                                            var p = net.minecraft.commands.arguments.EntityArgument
                                                    .m_91474_(c, "player");
                                            // The house id comes from AurenApi and is passed on to
                                            // Gafol.pressure.
                                            String house = xyz.fennerix.auren.api.AurenApi.houseId(p);
                                            // Prints the house id, Gafol.due with a "d" suffix,
                                            // and the house's pressure on one line, to the caller
                                            // only.
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_("house " + house
                                                            + ": due " + Gafol.due(p) + "d, pressure "
                                                            + Gafol.pressure(
                                                            p.f_8924_, house)),
                                                    false);
                                            // Always succeeds once the player argument resolves.
                                            return 1;
                                        })))));
    }
}
