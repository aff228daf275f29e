/*
 * Runs an end-to-end check of the trades feature on a live server through a /tradetest command,
 * which exists only when the auren.tradesSelftest system property is true. A mock player is
 * switched between stored characters, and vanilla actions and hand-posted Forge events are pushed
 * through it. Each expectation becomes a pass or fail row through check, and guard turns an
 * exception in one group into a failed row so the later groups still run. run performs the
 * immediate groups, queues the rest in LATER and arms laterIn; the server tick listener counts it
 * down, runs the queue, and then finish logs a tally and writes the rows as JSON.
 */
package xyz.fennerix.auren.trades;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.puffish.skillsmod.api.Category;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.Snapshot;

/**
 * Trades self-test, for a test rig only: registered when the auren.tradesSelftest
 * system property is set. /tradetest walks a mock player through several characters
 * (A to E) against vanilla actions and the real event bus, then writes the results
 * to trades-selftest.json in the server directory. Checks that need later ticks run
 * three server ticks after the command.
 */
final class TradesSelfTest {
    private TradesSelfTest() {
    }

    /**
     * One report row: the check's label, whether it passed, and a detail already turned into text
     * by String.valueOf, so a null detail is stored as the string null.
     */
    private record Result(String check, boolean passed, String detail) {
    }

    /**
     * Rows for the current run, filled by check from both the immediate groups and the delayed
     * ones; run clears it at the start, so a second /tradetest replaces the earlier report rather
     * than appending to it.
     */
    private static final List<Result> RESULTS = new ArrayList<>();
    /**
     * Work that has to wait for server ticks; the tick listener runs it in insertion order and
     * then clears it.
     */
    private static final List<Runnable> LATER = new ArrayList<>();
    /**
     * Tick countdown for LATER: -1 means nothing is pending and the listener returns at once; run
     * arms it with 3.
     */
    private static int laterIn = -1;
    /**
     * Server captured by run or by the as subcommand; become, cmd and finish all read this field,
     * so one of those two paths must have run before them.
     */
    private static MinecraftServer server;

    /**
     * Boolean.getBoolean is true only when the property's value equals true, ignoring case, so on
     * a normal server neither the command nor the tick listener is registered.
     */
    static void register() {
        if (!Boolean.getBoolean("auren.tradesSelftest")) {
            return;
        }
        // Registers the command tree on each command registration event. The bare command runs the
        // whole suite; each child is a standalone hook that logs a TRADECI line, so an outside
        // script can drive and follow single steps.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
            e.getDispatcher().register(Commands.m_82127_("tradetest")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // run only performs the immediate checks and schedules the rest; the command
                    // returns before the delayed groups run and before the report file exists.
                    run(ctx.getSource().m_81377_());
                    return 1;
                })
                // /tradetest switch <true|false>
                .then(Commands.m_82127_("switch")
                    .then(Commands.m_82129_("on", BoolArgumentType.bool()).executes(ctx -> {
                        // Sets the test override of the trades switch, then re-syncs locks for
                        // every player in the server's list, so trees close or reopen at once
                        // rather than on some later sync.
                        TradesConfig.testEnabled = BoolArgumentType.getBool(ctx, "on");
                        ctx.getSource().m_81377_().m_6846_().m_11314_()
                            .forEach(Trades::syncLocks);
                        AurenMod.LOG.info("TRADECI switch {}", TradesConfig.testEnabled);
                        return 1;
                    })))
                // /tradetest as <player> <id> <name...>
                .then(Commands.m_82127_("as")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                            .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> {
                                // The server is stored here as well, because become reads the
                                // static field and this subcommand can be used before any full
                                // run.
                                server = ctx.getSource().m_81377_();
                                ServerPlayer pl = EntityArgument.m_91474_(ctx, "player");
                                // Binds the chosen player to a character id and display name; the
                                // greedy argument lets the name contain spaces, as in Aelfric
                                // Test.
                                become(pl, StringArgumentType.getString(ctx, "id"),
                                    StringArgumentType.getString(ctx, "name"));
                                AurenMod.LOG.info("TRADECI as {} {}", pl.m_36316_().getName(),
                                    Trades.characterName(pl));
                                return 1;
                            })))))
                // /tradetest unlock <player> <trade> <skill>
                .then(Commands.m_82127_("unlock")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("trade", StringArgumentType.word())
                            .then(Commands.m_82129_("skill", StringArgumentType.word()).executes(ctx -> {
                                ServerPlayer pl = EntityArgument.m_91474_(ctx, "player");
                                String t = StringArgumentType.getString(ctx, "trade");
                                String sk = StringArgumentType.getString(ctx, "skill");
                                // Unlocks the node and drops cached perks, then logs
                                // TradePerks.has so the driver can confirm the unlock took; an
                                // unknown trade or skill name unlocks nothing and the logged value
                                // is false.
                                unlockSkill(pl, t, sk);
                                AurenMod.LOG.info("TRADECI unlock {} {}/{} {}", pl.m_36316_().getName(),
                                    t, sk, TradePerks.has(pl, t, sk));
                                return 1;
                            })))))
                // /tradetest report <player>
                .then(Commands.m_82127_("report")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                        ServerPlayer pl = EntityArgument.m_91474_(ctx, "player");
                        StringBuilder b = new StringBuilder();
                        // One token per trade: the total XP when that tree is unlocked, -1 when it
                        // is closed, giving a line like miner=40 woodcutter=-1.
                        for (String t : Trades.IDS) {
                            b.append(t).append('=').append(unlocked(pl, t) ? xp(pl, t) : -1).append(' ');
                        }
                        // The speed is NaN when the attribute isn't registered or the player has
                        // no instance of it; see attr.
                        AurenMod.LOG.info("TRADECI report {} taken={} {}levels={} speed={}",
                            pl.m_36316_().getName(), Trades.taken(pl), b, pl.f_36078_,
                            attr(pl, "attributeslib:mining_speed"));
                        return 1;
                    })))));
        // Runs the LATER checks once laterIn has counted down, then writes the report.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Only the END phase counts, so each server tick decrements once; a negative counter
            // means no run is pending.
            if (e.phase != TickEvent.Phase.END || laterIn < 0) {
                return;
            }
            // Pre-decrement: starting from 3, the listener returns when the counter reaches 2 and
            // 1, and proceeds on the third END phase, when it reaches 0.
            if (--laterIn > 0) {
                return;
            }
            // Reset before running the queue, so an entry that throws can't make the listener fire
            // again on the next tick.
            laterIn = -1;
            // One try covers the whole loop. An exception that escapes an entry skips the entries
            // after it and becomes a single failed row. The E group wraps itself in guard, so its
            // failures stay inside it and the clean-up entry still runs.
            try {
                for (Runnable r : LATER) {
                    r.run();
                }
            } catch (Throwable t) {
                // Recorded under a fixed label, because the catch cannot tell which queued entry
                // threw.
                check("phase 2 ran without an exception", false, t.toString());
            }
            LATER.clear();
            // The report is written only here, so it appears only after the delayed entries have
            // had their turn.
            finish();
        });
        // Logged at warn level so any server log shows when the rig-only command is active.
        AurenMod.LOG.warn("Auren: trades self-test is registered (/tradetest). Rig only.");
    }

    /**
     * Every assertion in this file ends here. It adds a row and logs a TRADETEST PASS or FAIL line
     * with the same label and detail, so the log and the JSON file agree.
     */
    private static void check(String label, boolean ok, Object detail) {
        RESULTS.add(new Result(label, ok, String.valueOf(detail)));
        AurenMod.LOG.info("TRADETEST {} {} {}", ok ? "PASS" : "FAIL", label, detail);
    }

    private static void finish() {
        // A group that threw contributes its 'ran without an exception' row to this failure count.
        long failed = RESULTS.stream().filter(r -> !r.passed()).count();
        AurenMod.LOG.info("TRADETEST DONE {} checks, {} failed", RESULTS.size(), failed);
        try {
            // Written into the server's base directory and replaces any earlier report. A write
            // failure is only logged, and the results then exist only in the TRADETEST log lines.
            File out = new File(server.m_6237_(), "trades-selftest.json");
            Files.writeString(out.toPath(),
                new GsonBuilder().setPrettyPrinting().create().toJson(RESULTS), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AurenMod.LOG.error("TRADETEST could not write results", e);
        }
    }

    // -- harness ----------------------------------------------------------------

    private static ServerPlayer mock(MinecraftServer server, ServerLevel level, String name) {
        // The UUID is derived from the UTF-8 bytes of the name, so the same name gives the same
        // UUID on every run, and any character data keyed by it is reused between runs.
        ServerPlayer p = new ServerPlayer(server, level,
            new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // An embedded channel gives the mock a live connection to be placed with.
        net.minecraft.network.Connection connection = new net.minecraft.network.Connection(
            net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // The channel isn't kept in a variable; building it around the connection is what attaches
        // the connection to a channel before the player is placed.
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        // Places the mock through the server's player list, the same list the clean-up entry later
        // removes it from.
        server.m_6846_().m_11261_(connection, p);
        return p;
    }

    private static void become(ServerPlayer p, String id, String name) {
        // The name stored here is what later checks read back; Smith's Mark, for example, must
        // write Made by Ceol Test while trade-c is active.
        CompoundTag identity = new CompoundTag();
        identity.m_128359_("id", id);
        identity.m_128359_("name", name);
        // Every swap in run brackets this call with Snapshot.capture and Snapshot.clear before it
        // and Snapshot.apply after it, so the trade state follows whichever snapshot is applied.
        AurenCharacterData.get(server).setActive(p.m_20148_(), id, identity);
    }

    /**
     * The checks read the dispatcher's result as 1 for accepted and 0 for refused; for example, a
     * third /trade take must come back 0.
     */
    private static int cmd(ServerPlayer p, String command) {
        // Runs the command as the player and returns its result.
        return server.m_129892_().m_230957_(p.m_20203_(), command);
    }

    /**
     * Returns -1 when the trade has no category or no experience. Checks written as xp <= 0
     * therefore accept both a missing tree and zero XP.
     */
    private static int xp(ServerPlayer p, String trade) {
        return Trades.category(trade).flatMap(Category::getExperience)
            .map(e -> e.getTotal(p)).orElse(-1);
    }

    /**
     * False both when the tree is locked and when the trade id has no category.
     */
    private static boolean unlocked(ServerPlayer p, String trade) {
        return Trades.category(trade).map(c -> c.isUnlocked(p)).orElse(false);
    }

    /** Unlocks a named node directly and drops the cached perks, so TradePerks.has(...)
     *  and the event handlers see it. */
    private static void unlockSkill(ServerPlayer p, String trade, String skill) {
        // An unknown trade or skill is skipped without error, but invalidate runs in either case.
        Trades.category(trade).flatMap(c -> c.getSkill(skill)).ifPresent(s -> s.unlock(p));
        TradePerks.invalidate(p);
    }

    /** Sets the block, breaks it through the player's game mode with the given tool
     *  in hand, and returns the XP gained in the trade. */
    private static int breakWith(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState state, ItemStack tool, String trade) {
        // The tool goes into the main hand before the break, so the break and drop handlers see
        // it.
        p.m_21008_(InteractionHand.MAIN_HAND, tool);
        // The block is set directly on every call, which lets a sampling loop reuse one position
        // for hundreds of breaks.
        level.m_46597_(pos, state);
        // XP is read on both sides of the break, so the result is this block's gain alone; a trade
        // with no experience gives -1 minus -1, which is 0.
        int before = xp(p, trade);
        // Breaks through the player's game mode, following the same path as a player's own break,
        // including the drops that the sampling checks count.
        p.f_8941_.m_9280_(pos);
        return xp(p, trade) - before;
    }

    private static double attr(ServerPlayer p, String id) {
        // Looks the attribute up by id in the Forge registry on every call, so the value reflects
        // the player's modifiers at that moment.
        var a = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
        // NaN when the id isn't registered or the player has no instance. Every comparison with
        // NaN is false, so each check built on this value fails rather than passing by accident.
        return a == null || p.m_21051_(a) == null ? Double.NaN : p.m_21133_(a);
    }

    private static ItemStack silk(ItemStack s) {
        // Changes the given stack in place and returns that same stack, so it can wrap a new
        // ItemStack inside an argument list.
        s.m_41663_(Enchantments.f_44985_, 1);
        return s;
    }

    /** Runs one group of checks; an exception is recorded as a failed check and the
     *  run goes on. */
    private static void guard(String label, Runnable r) {
        // Throwable rather than Exception, so assertion errors and class-loading errors from a
        // missing mod class are caught too.
        try {
            r.run();
        } catch (Throwable t) {
            // The row uses the group label, as in 'fisher ran without an exception'; rows already
            // recorded before the throw stay in the report.
            check(label + " ran without an exception", false, t);
            // Only the log gets the stack trace; the report row holds just the throwable's
            // toString.
            AurenMod.LOG.error("TRADETEST exception in " + label, t);
        }
    }

    private static void run(MinecraftServer s) {
        // Stores the server for become, cmd and finish, then drops the previous run's rows.
        server = s;
        RESULTS.clear();
        ServerLevel level = s.m_129783_();
        // All test positions are offsets from this point at height 200.
        BlockPos base = new BlockPos(8, 200, 8);
        // Keep the test chunk loaded, with a floor under the test area.
        level.m_8602_(0, 0, true);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The floor sits one block under base and runs from base minus 8 to base plus 7 on
                // x and z, which is 0 to 15 in world coordinates.
                level.m_46597_(base.m_7918_(x - 8, -1, z - 8), Blocks.f_50069_.m_49966_());
            }
        }
        // The checks start with the trades switched off.
        TradesConfig.testEnabled = false;
        // Set at the centre of the base block, standing on the floor, and put in survival so
        // breaking takes the survival path.
        ServerPlayer p = mock(s, level, "TradeTest");
        p.m_8999_(level, base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0, 0);
        p.m_143403_(GameType.SURVIVAL);
        // trade-a is the home character; later groups leave it and come back to it through
        // snapshots.
        become(p, "trade-a", "Aelfric Test");

        // 0. The trees are loaded with their perk counts and XP.
        Map<String, Integer> nodes = Map.of("miner", 8, "woodcutter", 7, "farmer", 6,
            "fisher", 8, "hunter", 8, "smith", 8);
        // Each tree must have the listed node count and also define experience. The detail is the
        // actual count, or -1 when the tree is absent, so a failing row shows which case it was.
        guard("datapack", () -> {
            for (var e : nodes.entrySet()) {
                var c = Trades.category(e.getKey());
                check("datapack: the " + e.getKey() + " tree is loaded with " + e.getValue()
                        + " perks and XP", c.isPresent() && c.get().streamSkills().count() == e.getValue()
                        && c.get().getExperience().isPresent(), c.map(x -> x.streamSkills().count()).orElse(-1L));
            }
            check("a fresh character has every trade closed", Trades.IDS.stream().noneMatch(t -> unlocked(p, t)), "");
        });

        // 1. Commands exist, check their gates and do nothing while the switch is off.
        guard("switch off", () -> {
            // Both parts must hold: the command returns 0 and Miner stays closed. A command that
            // reports a refusal but still unlocks the tree fails.
            check("switch off: /trade take is refused", cmd(p, "trade take miner") == 0
                    && !unlocked(p, "miner"), "");
            // With the switch off, a break with a pickaxe in hand must give a delta of exactly 0.
            int d = breakWith(p, level, base.m_7918_(3, 0, 0), Blocks.f_50089_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            check("switch off: mining earns nothing", d == 0, d);
        });

        // 2. Turn it on; pick character A's two trades.
        TradesConfig.testEnabled = true;
        // Locks are re-synced after the switch flips, as the switch subcommand does, so the trees
        // can be taken straight away.
        Trades.syncLocks(p);
        guard("take", () -> {
            // The detail shows Trades.taken, so a failing row shows which trades the character
            // holds.
            check("/trade take miner opens Miner", cmd(p, "trade take miner") == 1 && unlocked(p, "miner"), Trades.taken(p));
            check("/trade take woodcutter opens Woodcutter", cmd(p, "trade take woodcutter") == 1
                    && unlocked(p, "woodcutter"), Trades.taken(p));
            // With Miner and Woodcutter already taken, a third take must be refused by the
            // two-at-once limit the label names.
            check("a third trade is refused (two at once)", cmd(p, "trade take farmer") == 0
                    && !unlocked(p, "farmer"), Trades.taken(p));
            // Clearing the active character with a null id and tag makes the bare /trade command
            // refuse. become then restores trade-a, so the next groups run on it.
            AurenCharacterData.get(server).setActive(p.m_20148_(), null, null);
            check("/trade with no active character is refused", cmd(p, "trade") == 0, "");
            become(p, "trade-a", "Aelfric Test");
        });

        // 3. Miner XP per block, none with Silk Touch or for cobblestone.
        guard("miner xp", () -> {
            // Each sample gets its own position along z, from 0 to 5, and the delta for each break
            // is read on its own.
            int stone = breakWith(p, level, base.m_7918_(3, 0, 0), Blocks.f_50069_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            int deep = breakWith(p, level, base.m_7918_(3, 0, 1), Blocks.f_152550_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            int diamond = breakWith(p, level, base.m_7918_(3, 0, 2), Blocks.f_50089_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            int coal = breakWith(p, level, base.m_7918_(3, 0, 3), Blocks.f_152469_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            // The same ore as the earlier sample, but the tool passes through silk first, and the
            // delta must be 0.
            int silkDiamond = breakWith(p, level, base.m_7918_(3, 0, 4), Blocks.f_50089_.m_49966_(),
                silk(new ItemStack(Items.f_42390_)), "miner");
            int cobble = breakWith(p, level, base.m_7918_(3, 0, 5), Blocks.f_50652_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            // The expected values are per single break, so diamond ore must give exactly 25; the
            // detail lists the four deltas in label order.
            check("Miner XP: stone 1, deepslate 1, diamond ore 25, coal ore 4",
                stone == 1 && deep == 1 && diamond == 25 && coal == 4, stone + "," + deep + "," + diamond + "," + coal);
            check("Miner XP: nothing with Silk Touch, nothing for cobblestone",
                silkDiamond == 0 && cobble == 0, silkDiamond + "," + cobble);
        });

        // 4. Woodcutter: a placed log is never worth XP.
        guard("wood xp", () -> {
            // ground is a floor block. The click hits its top face, so the log lands one block
            // above it, at the test-area height.
            BlockPos ground = base.m_7918_(-3, -1, 0);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41837_, 4));
            // Uses the held logs on that face through the game mode, as a player click would, so
            // the placement path gets the chance to remember the log.
            p.f_8941_.m_7179_(p, level, p.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false));
            BlockPos placed = ground.m_7494_();
            boolean isLog = level.m_8055_(placed).m_60713_(Blocks.f_49999_);
            // Passes only if the block really became a log and TradeXp reports that position as
            // placed.
            check("a log placed by a player is remembered", isLog && TradeXp.isPlacedLog(level, placed),
                level.m_8055_(placed));
            // The axe goes into the hand only after the placement, because the hand held the logs
            // used for it.
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
            int before = xp(p, "woodcutter");
            p.f_8941_.m_9280_(placed);
            int placedXp = xp(p, "woodcutter") - before;
            // The control log is set directly rather than placed by the player, so it must count
            // as grown and pay 3.
            int grown = breakWith(p, level, base.m_7918_(-3, 0, 2), Blocks.f_49999_.m_49966_(), new ItemStack(Items.f_42386_), "woodcutter");
            check("Woodcutter XP: 0 for the placed log, 3 for a grown one", placedXp == 0 && grown == 3,
                placedXp + "," + grown);
            // Breaking the placed log must also drop its remembered position.
            check("a broken placed log is forgotten", !TradeXp.isPlacedLog(level, placed), "");
        });

        // 5. A trade the character has not taken earns nothing.
        guard("closed trade", () -> {
            // A support block is set under the crop position before the crop itself is set.
            BlockPos farm = base.m_7918_(0, 0, 4);
            level.m_46597_(farm.m_7495_(), Blocks.f_50093_.m_49966_());
            // The crop state is the one the label calls ripe, broken by an empty hand. trade-a
            // never took Farmer, so both the delta and the total must be at most 0.
            int wheat = breakWith(p, level, farm, ((CropBlock) Blocks.f_50092_).m_52289_(7), ItemStack.f_41583_, "farmer");
            check("a trade not taken earns nothing (ripe wheat, no Farmer)", wheat == 0 && xp(p, "farmer") <= 0, wheat);
        });

        // 6. Attribute perks. The speed and Miner XP are kept for the swap checks.
        final int[] minerA = new int[1];
        // One-element arrays let the guard lambdas write values that later groups read, because
        // locals captured by a lambda must be effectively final.
        final double[] speedA = new double[1];
        final net.minecraft.nbt.CompoundTag[] snapA = new net.minecraft.nbt.CompoundTag[1];
        guard("attribute", () -> {
            // plain is the speed before the perk; the check expects exactly plain × 1.08, so 1.0
            // would become 1.08.
            double plain = attr(p, "attributeslib:mining_speed");
            unlockSkill(p, "miner", "strong_arm_1");
            speedA[0] = attr(p, "attributeslib:mining_speed");
            check("Strong Arm I raises mining speed 8%", Math.abs(speedA[0] - plain * 1.08) < 1e-6,
                plain + " -> " + speedA[0]);
            // Miner XP is saved here so that the swap-back and switch-on checks can require
            // exactly this total to return.
            minerA[0] = xp(p, "miner");
        });

        // 7. Swap to character B: A's trades, XP and perks stay with A.
        guard("swap to B", () -> {
            // Captures trade-a with no earlier snapshot, then clears the player's trade state so
            // trade-b starts from nothing; the timestamp is in whole seconds since the epoch.
            snapA[0] = Snapshot.capture(p, "trade-a", null, System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-b", "Beorn Test");
            // For the newcomer, both the open trees and the taken list must be empty.
            check("swap: the next character arrives with no trades", Trades.IDS.stream().noneMatch(t -> unlocked(p, t))
                    && Trades.taken(p).isEmpty(), Trades.taken(p));
            // Dividing speedA by 1.08 gives back the speed without Strong Arm; the mock must be at
            // that value once A's state is cleared.
            check("swap: the first character's Miner XP and Strong Arm leave with them",
                xp(p, "miner") <= 0 && Math.abs(attr(p, "attributeslib:mining_speed") - speedA[0] / 1.08) < 1e-6,
                xp(p, "miner") + " / " + attr(p, "attributeslib:mining_speed"));
            // The return values are ignored here; the next check asserts that both trees are open.
            cmd(p, "trade take fisher");
            cmd(p, "trade take hunter");
            check("character B takes Fisher and Hunter", unlocked(p, "fisher") && unlocked(p, "hunter"), Trades.taken(p));
        });

        // 8. Fisher: a plain catch, then a treasure, then the hourly cap.
        guard("fisher", () -> {
            // The hook is never added to the world; it only serves as the source of the posted
            // catch events.
            FishingHook hook = new FishingHook(p, level, 0, 0);
            // Posting the catch event directly on the Forge bus hands the handlers a fixed loot
            // list instead of random fishing loot.
            MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemFishedEvent(List.of(new ItemStack(Items.f_42526_)), 1, hook));
            int one = xp(p, "fisher");
            MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemFishedEvent(List.of(new ItemStack(Items.f_42656_)), 1, hook));
            int two = xp(p, "fisher");
            // XP is read as a running total: 15 after the fish, then 15 + 30 = 45 after the
            // treasure.
            check("Fisher XP: a fish 15, treasure 30", one == 15 && two == 45, one + "," + two);
            // With the cap lowered to 3 catches, the third catch still counts and the fourth is
            // refused, so the total must be 45 + 15 = 60. The override is set back to null once
            // that is read.
            TradesConfig.testFishCap = 3;
            MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemFishedEvent(List.of(new ItemStack(Items.f_42526_)), 1, hook));
            MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemFishedEvent(List.of(new ItemStack(Items.f_42526_)), 1, hook));
            check("Fisher XP stops at the hourly catch cap", xp(p, "fisher") == 60, xp(p, "fisher"));
            TradesConfig.testFishCap = null;

            // Quick Bite II: a cast with Lure I gets Lure III.
            hook.m_146870_();
            // The first hook has just been removed, and a real cast is spawned into the world for
            // the Quick Bite II check.
            unlockSkill(p, "fisher", "quick_bite_2");
            FishingHook cast = new FishingHook(p, level, 0, 1);
            level.m_7967_(cast);
            int lure = -1;
            try {
                // Reads the field named f_37097_ by reflection; the check compares that value with
                // 3. A value of -2 marks a failed lookup or read, so the detail tells that apart
                // from a wrong level.
                var f = net.minecraftforge.fml.util.ObfuscationReflectionHelper.findField(
                    FishingHook.class, "f_37097_");
                lure = f.getInt(cast);
            } catch (Exception e) {
                lure = -2;
            }
            check("Quick Bite II: a cast with Lure I fishes as Lure III", lure == 3, lure);
            // The cast is removed once it has been read.
            cast.m_146870_();
        });

        // 9. Hunter: XP for a zombie, none for a villager or a spawner zombie.
        guard("hunter", () -> {
            // Three mobs a block apart. The zombie should pay. The villager should get the no-hunt
            // tag from the world-join handling. The third mob is tagged by hand as the label's
            // spawner zombie.
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_6027_(base.m_123341_() + 4.5, base.m_123342_(), base.m_123343_() - 3.5);
            level.m_7967_(zombie);
            Villager villager = EntityType.f_20492_.m_20615_(level);
            villager.m_6027_(base.m_123341_() + 5.5, base.m_123342_(), base.m_123343_() - 3.5);
            level.m_7967_(villager);
            Zombie caged = EntityType.f_20501_.m_20615_(level);
            caged.m_6027_(base.m_123341_() + 6.5, base.m_123342_(), base.m_123343_() - 3.5);
            level.m_7967_(caged);
            // The tag is added after this zombie is already in the world, so only the manual tag
            // marks it.
            caged.m_20049_("auren_nojob");
            check("a villager is tagged no-hunt on entering the world, a zombie is not",
                villager.m_19880_().contains("auren_nojob") && !zombie.m_19880_().contains("auren_nojob"),
                villager.m_19880_());
            int before = xp(p, "hunter");
            // 1000 damage from a source tied to the player kills each mob outright, so any XP
            // comes through the kill.
            zombie.m_6469_(level.m_269111_().m_269075_(p), 1000);
            int z1 = xp(p, "hunter") - before;
            villager.m_6469_(level.m_269111_().m_269075_(p), 1000);
            caged.m_6469_(level.m_269111_().m_269075_(p), 1000);
            // rest subtracts the zombie's share, leaving only the XP from the villager and the
            // tagged zombie, which must be 0.
            int rest = xp(p, "hunter") - before - z1;
            check("Hunter XP: a zombie (20 hp) 10; a villager and a spawner zombie nothing",
                z1 == 10 && rest == 0, z1 + "," + rest);
        });

        // B's snapshot is held outside the lambda so that it can be refreshed and applied again.
        final net.minecraft.nbt.CompoundTag[] snapB = new net.minecraft.nbt.CompoundTag[1];
        // 10. Swap back to A: trades, XP and the synced perks all return.
        guard("swap back to A", () -> {
            snapB[0] = Snapshot.capture(p, "trade-b", null, System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-a", "Aelfric Test");
            // Restores A from the snapshot taken before B; the check compares against the Miner XP
            // and speed saved in group 6.
            Snapshot.apply(p, snapA[0]);
            check("swap back: A's trades, XP and Strong Arm come back",
                unlocked(p, "miner") && unlocked(p, "woodcutter") && !unlocked(p, "fisher")
                    && xp(p, "miner") == minerA[0]
                    && Math.abs(attr(p, "attributeslib:mining_speed") - speedA[0]) < 1e-6,
                Trades.taken(p) + " miner=" + xp(p, "miner") + " speed=" + attr(p, "attributeslib:mining_speed"));
            // Captures A again with the earlier snapshot passed in, visits B once more to confirm
            // B's state survived, and then returns to A with this fresh capture, which becomes the
            // new snapA.
            CompoundTag again = Snapshot.capture(p, "trade-a", snapA[0], System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-b", "Beorn Test");
            Snapshot.apply(p, snapB[0]);
            // B's totals must be 60 Fisher, from the capped catches, and 10 Hunter, from the one
            // zombie.
            check("swap: B's Fisher and Hunter XP kept", xp(p, "fisher") == 60 && xp(p, "hunter") == 10
                    && !unlocked(p, "miner"), xp(p, "fisher") + "," + xp(p, "hunter"));
            // B is captured again before it is left, so snapB stays current.
            snapB[0] = Snapshot.capture(p, "trade-b", snapB[0], System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-a", "Aelfric Test");
            Snapshot.apply(p, again);
            snapA[0] = again;
        });

        // 11. The switch off -> on: everything comes off while it is off, and comes
        //     back exactly as left.
        guard("switch off and on", () -> {
            // Turning the switch off and re-syncing must close the trees and drop the perk bonus
            // without touching the stored XP.
            TradesConfig.testEnabled = false;
            Trades.syncLocks(p);
            int d = breakWith(p, level, base.m_7918_(3, 0, 6), Blocks.f_50069_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            // Speed only has to be below A's value here; no exact figure is asserted while the
            // switch is off.
            check("switch off on a working character: trees closed, no XP, Strong Arm gone",
                !unlocked(p, "miner") && d == 0 && attr(p, "attributeslib:mining_speed") < speedA[0],
                d + " speed=" + attr(p, "attributeslib:mining_speed"));
            TradesConfig.testEnabled = true;
            Trades.syncLocks(p);
            // Once the switch is back on, the saved Miner total and the Strong Arm speed must both
            // return exactly.
            check("switch on again: nothing was lost", unlocked(p, "miner") && xp(p, "miner") == minerA[0]
                    && Math.abs(attr(p, "attributeslib:mining_speed") - speedA[0]) < 1e-6, xp(p, "miner"));
        });

        // 12. Miner perks: Sure-Footed, and Lamp-Eye + Deep Delver from the tick hook.
        guard("miner perks", () -> {
            unlockSkill(p, "miner", "sure_footed");
            // The event starts with a multiplier of 1, so the result must be the perk's factor
            // itself: 1 × 0.75.
            var fall = new net.minecraftforge.event.entity.living.LivingFallEvent(p, 10F, 1F);
            MinecraftForge.EVENT_BUS.post(fall);
            check("Sure-Footed: fall damage x0.75", Math.abs(fall.getDamageMultiplier() - 0.75F) < 1e-6,
                fall.getDamageMultiplier());

            unlockSkill(p, "miner", "lamp_eye");
            unlockSkill(p, "miner", "deep_delver");
            // A low spot at y 20 with a block set under it; the label puts the threshold for both
            // perks at y 40.
            BlockPos low = new BlockPos(8, 20, 8);
            level.m_46597_(low.m_7495_(), Blocks.f_50069_.m_49966_());
            p.m_8999_(level, low.m_123341_() + 0.5, low.m_123342_(), low.m_123343_() + 0.5, 0, 0);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            p.f_19797_ = 40;
            // The player tick is posted by hand in the END phase, so the perk handlers run once
            // without waiting for the server.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            check("Lamp-Eye and Deep Delver below y 40 with a pickaxe: night vision and haste",
                p.m_21023_(MobEffects.f_19611_) && p.m_21023_(MobEffects.f_19598_),
                p.m_21221_().keySet());
            // Back to the surface, with no effects.
            p.m_8999_(level, base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0, 0);
            p.m_21219_();
            check("has() sees Prospector only once unlocked", !TradePerks.has(p, "miner", "prospector_1"), "");
        });

        // 13. Woodcutter: Keen Edge with an axe only, Feller on sneak, Wood-Reeve replanting.
        guard("woodcutter perks", () -> {
            // Baseline before the perk, including whatever Strong Arm already adds.
            double before = attr(p, "attributeslib:mining_speed");
            unlockSkill(p, "woodcutter", "keen_edge_1");
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
            p.f_19797_ = 50;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            double withAxe = attr(p, "attributeslib:mining_speed");
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            p.f_19797_ = 60;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            double withPick = attr(p, "attributeslib:mining_speed");
            // With the axe, the speed must rise by more than 0.14 over the baseline; with the
            // pickaxe, it must equal the baseline, which shows the bonus goes away when the axe
            // leaves the hand.
            check("Keen Edge I: +15% mining speed only with an axe in hand",
                withAxe > before + 0.14 && Math.abs(withPick - before) < 1e-6, before + " / " + withAxe + " / " + withPick);

            unlockSkill(p, "woodcutter", "feller");
            unlockSkill(p, "woodcutter", "wood_reeve");
            // The tree stands at this position: a block under it, logs at heights 0 to 3, and
            // leaves at height 3 on the eight neighbouring positions.
            BlockPos t = base.m_7918_(-6, 0, -5);
            // A grown tree: four logs with leaves around the top one.
            level.m_46597_(t.m_7495_(), Blocks.f_50493_.m_49966_());
            for (int y = 0; y < 4; y++) {
                level.m_46597_(t.m_6630_(y), Blocks.f_49999_.m_49966_());
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skips the centre, where the top log sits.
                    if (dx != 0 || dz != 0) {
                        level.m_46597_(t.m_7918_(dx, 3, dz), Blocks.f_50050_.m_49966_());
                    }
                }
            }
            // A leafless log column nearby, like part of a building, that must survive.
            BlockPos house = base.m_7918_(-6, 0, 5);
            // Three logs with no leaves; the check requires the log above the bottom one to still
            // be there afterwards.
            for (int y = 0; y < 3; y++) {
                level.m_46597_(house.m_6630_(y), Blocks.f_49999_.m_49966_());
            }
            // Saplings in the pack for Wood-Reeve to plant from.
            p.m_150109_().m_6836_(20, new ItemStack(Items.f_42799_, 2));
            // The saplings go into pack slot 20, where Wood-Reeve can take them.
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
            // Sneaking stays on through both breaks and is switched off right after them, because
            // the label ties Feller to sneaking.
            p.m_20260_(true);
            int before2 = xp(p, "woodcutter");
            // Only the bottom log is broken; counting air at the four log heights afterwards shows
            // how many logs came down.
            p.f_8941_.m_9280_(t);
            int felled = 0;
            for (int y = 0; y < 4; y++) {
                if (level.m_8055_(t.m_6630_(y)).m_60795_()) {
                    felled++;
                }
            }
            // 4 logs × 3 XP = 12 are expected, with the delta taken around that single break.
            int gained = xp(p, "woodcutter") - before2;
            // Break the bottom of the column.
            p.f_8941_.m_9280_(house);
            // The column's bottom was also broken while sneaking, so Feller had its chance to take
            // this column too.
            boolean houseStands = level.m_8055_(house.m_7494_()).m_60713_(Blocks.f_49999_);
            p.m_20260_(false);
            check("Feller: sneak-chopping a grown tree fells all 4 logs, 3 XP each",
                felled == 4 && gained == 12, felled + " logs, " + gained + " xp");
            check("Feller leaves a leafless log column (a building) standing", houseStands, "");
            // Runs the deferred perk work now, so the replanting has happened before the stump is
            // read.
            TradePerks.runDeferred();
            check("Wood-Reeve: the stump is replanted with an oak sapling from the pack",
                level.m_8055_(t).m_60713_(Blocks.f_50746_), level.m_8055_(t));
        });

        // 14. Character C: Smith and Farmer XP, Smith perks, breeding, mastery and
        //     dropping a trade.
        final net.minecraft.nbt.CompoundTag[] snapC = new net.minecraft.nbt.CompoundTag[1];
        guard("character C: smith and farmer", () -> {
            // A is saved; C takes Smith and Farmer.
            snapA[0] = Snapshot.capture(p, "trade-a", snapA[0], System.currentTimeMillis() / 1000);
            // The capture just above passes A's previous snapshot, so the refreshed one includes
            // the Woodcutter perks from the last group; clearing then gives C an empty start.
            Snapshot.clear(p);
            become(p, "trade-c", "Ceol Test");
            cmd(p, "trade take smith");
            cmd(p, "trade take farmer");

            // Smith XP for crafting and smelting.
            int pick = craftXp(p, new ItemStack(Items.f_42385_));
            int sword = craftXp(p, new ItemStack(Items.f_42388_));
            int wood = craftXp(p, new ItemStack(Items.f_42422_));
            // craftXp and smeltXp feed stacks straight to the XP sources without any real
            // crafting; 3 smelted ingots must total 6, which is 2 each.
            int ingots = smeltXp(p, new ItemStack(Items.f_42416_, 3));
            int glass = smeltXp(p, new ItemStack(Items.f_41904_, 3));
            check("Smith XP: iron pickaxe 8, diamond sword 20, wooden 0",
                pick == 8 && sword == 20 && wood == 0, pick + "," + sword + "," + wood);
            check("Smith XP: 3 smelted iron ingots 6, glass 0",
                ingots == 6 && glass == 0, ingots + "," + glass);

            unlockSkill(p, "smith", "tempering_1");
            unlockSkill(p, "smith", "tempering_2");
            unlockSkill(p, "smith", "smiths_mark");
            // The perks change this stack in place during the posted craft event, and the checks
            // then read the same object.
            ItemStack crafted = new ItemStack(Items.f_42386_);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(
                p, crafted, new net.minecraft.world.SimpleContainer(9)));
            // The lore list is read as one string and searched for the maker line.
            String lore = crafted.m_41698_("display").m_128437_("Lore", 8).toString();
            check("Tempering II: a crafted axe has Unbreaking",
                EnchantmentHelper.m_44843_(Enchantments.f_44986_, crafted) >= 1, crafted.m_41785_());
            check("Smith's Mark: the axe says Made by Ceol Test",
                lore.contains("Made by Ceol Test"), lore);
            // Bread is left untouched.
            ItemStack bread = new ItemStack(Items.f_42406_);
            // Bread goes through the same event, and it must come out with no tag at all.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(
                p, bread, new net.minecraft.world.SimpleContainer(9)));
            check("Smith perks leave other crafts alone", !bread.m_41782_(), bread.m_41783_());

            // Farmer XP: ripe wheat only.
            BlockPos farm = base.m_7918_(0, 0, 6);
            level.m_46597_(farm.m_7495_(), Blocks.f_50093_.m_49966_());
            // Ripe and then green wheat are broken at the same spot; ripe must pay 2 and green 0.
            int ripe = breakWith(p, level, farm, ((CropBlock) Blocks.f_50092_).m_52289_(7), ItemStack.f_41583_, "farmer");
            int green = breakWith(p, level, farm, ((CropBlock) Blocks.f_50092_).m_52289_(3), ItemStack.f_41583_, "farmer");
            check("Farmer XP: ripe wheat 2, green wheat 0", ripe == 2 && green == 0, ripe + "," + green);

            // Breeding: Farmer XP, and the calf is tagged no-hunt.
            Cow a = EntityType.f_20557_.m_20615_(level);
            Cow b = EntityType.f_20557_.m_20615_(level);
            a.m_6027_(base.m_123341_() - 4.5, base.m_123342_(), base.m_123343_() + 6.5);
            b.m_6027_(base.m_123341_() - 4.5, base.m_123342_(), base.m_123343_() + 7.5);
            level.m_7967_(a);
            level.m_7967_(b);
            a.m_27595_(p);
            int beforeBreed = xp(p, "farmer");
            // The breed event is posted by hand with a third cow as the child, so no real breeding
            // takes place; that child must come out tagged no-hunt.
            var breed = new net.minecraftforge.event.entity.living.BabyEntitySpawnEvent(a, b,
                (net.minecraft.world.entity.AgeableMob) (Object) EntityType.f_20557_.m_20615_(level));
            MinecraftForge.EVENT_BUS.post(breed);
            check("Farmer XP: breeding 3, and the calf is tagged no-hunt",
                xp(p, "farmer") - beforeBreed == 3 && breed.getChild().m_19880_().contains("auren_nojob"),
                xp(p, "farmer") - beforeBreed);

            // Reaching level 20 records a master.
            int needed = Trades.category("smith").flatMap(Category::getExperience)
                .map(e -> e.getRequiredTotal(20)).orElse(0);
            // Adds exactly the total that level 20 requires (0 when the tree has no experience).
            // The check wants level 20 and smith in the Masters list of the trade meta.
            Trades.category("smith").flatMap(Category::getExperience).ifPresent(e -> e.addTotal(p, needed));
            check("level 20 is recorded once as a master", Trades.level(p, "smith") == 20
                    && meta(p).m_128437_("Masters", 8).toString().contains("smith"), Trades.level(p, "smith"));

            // Drop: only with confirm; afterwards a new trade waits for the cooldown.
            cmd(p, "trade drop smith");
            // Without confirm, the drop must leave Smith open.
            check("/trade drop without confirm changes nothing", unlocked(p, "smith"), "");
            cmd(p, "trade drop smith confirm");
            // A confirmed drop must close the tree, clear its XP (xp <= 0 also accepts -1), and
            // remove Smith from the taken list.
            check("/trade drop confirm: Smith closed and forgotten",
                !unlocked(p, "smith") && xp(p, "smith") <= 0 && !Trades.taken(p).contains("smith"),
                xp(p, "smith"));
            // The character now holds only Farmer, so this refusal can't come from the two-trade
            // limit and must come from the cooldown.
            check("after a drop, a new trade waits for the cooldown",
                cmd(p, "trade take miner") == 0 && !unlocked(p, "miner"), "");

            snapC[0] = Snapshot.capture(p, "trade-c", null, System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-a", "Aelfric Test");
            Snapshot.apply(p, snapA[0]);
            // Back on A, Miner and Woodcutter must be open, and C's Farmer must not have followed.
            check("back to A after C: A's two trades as they were", unlocked(p, "miner")
                    && unlocked(p, "woodcutter") && !unlocked(p, "farmer"), Trades.taken(p));
        });

        // 15. Back on A: Prospector, Forester and Strong Back, measured as numbers.
        guard("A: prospector, forester, strong back", () -> {
            // Both Prospector ranks are unlocked; the label expects about 16% of breaks to drop
            // twice.
            unlockSkill(p, "miner", "prospector_1");
            unlockSkill(p, "miner", "prospector_2");
            // The count box reaches 8 blocks each way from base, from 2 below to 8 above, which
            // covers every drop position in the test area.
            var box = new net.minecraft.world.phys.AABB(base.m_7918_(-8, -2, -8), base.m_7918_(8, 8, 8));
            // Existing item entities are removed first, so only this loop's drops are counted.
            clearItems(level, box);
            BlockPos ore = base.m_7918_(2, 0, -2);
            // 300 breaks at one position with a plain pickaxe. At 16% that is about 48 extra
            // diamonds; anything from 20 to 90 extra passes, which leaves room for chance.
            for (int i = 0; i < 300; i++) {
                breakWith(p, level, ore, Blocks.f_50089_.m_49966_(), new ItemStack(Items.f_42385_), "miner");
            }
            int diamonds = countItems(level, box, Items.f_42415_);
            check("Prospector II: about 16% of 300 diamond ores drop twice",
                diamonds - 300 >= 20 && diamonds - 300 <= 90, (diamonds - 300) + " extra");
            clearItems(level, box);
            for (int i = 0; i < 100; i++) {
                breakWith(p, level, ore, Blocks.f_50089_.m_49966_(), silk(new ItemStack(Items.f_42390_)), "miner");
            }
            // Counting both the dropped ore block and any diamonds means a doubling shows up in
            // either form, so exactly 100 items are required.
            int silky = countItems(level, box, Items.f_42010_) + countItems(level, box, Items.f_42415_);
            check("Prospector never doubles a Silk Touch ore", silky == 100, silky);

            // Forester: leaves drop about twice as much. A long loop to leave sampling
            // error behind the 2x gap.
            clearItems(level, box);
            BlockPos leaf = base.m_7918_(2, 0, -4);
            int plain = 0;
            // 1,500 leaf breaks by an empty hand on each side; the ratio of all items with
            // Forester to all items without it must fall between 1.5 and 2.7.
            for (int i = 0; i < 1500; i++) {
                breakWith(p, level, leaf, Blocks.f_50050_.m_49966_(), ItemStack.f_41583_, "woodcutter");
            }
            plain = countAll(level, box);
            clearItems(level, box);
            unlockSkill(p, "woodcutter", "forester");
            for (int i = 0; i < 1500; i++) {
                breakWith(p, level, leaf, Blocks.f_50050_.m_49966_(), ItemStack.f_41583_, "woodcutter");
            }
            int forester = countAll(level, box);
            clearItems(level, box);
            // A zero baseline gives a ratio of 0, so the check fails instead of dividing by zero.
            double ratio = plain == 0 ? 0 : (double) forester / plain;
            check("Forester: leaves drop about twice as much (1,500 breaks each way)",
                ratio > 1.5 && ratio < 2.7, plain + " -> " + forester);

            // Strong Back: extra damage on axe hits only.
            unlockSkill(p, "woodcutter", "strong_back");
            Zombie target = EntityType.f_20501_.m_20615_(level);
            target.m_6027_(base.m_123341_() + 2.5, base.m_123342_(), base.m_123343_() + 2.5);
            level.m_7967_(target);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));
            // The hurt event starts at 5. With an axe in hand, Strong Back must raise it to 6;
            // with a sword, it must stay at 5.
            var axe = new net.minecraftforge.event.entity.living.LivingHurtEvent(target,
                level.m_269111_().m_269075_(p), 5F);
            MinecraftForge.EVENT_BUS.post(axe);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            var sword = new net.minecraftforge.event.entity.living.LivingHurtEvent(target,
                level.m_269111_().m_269075_(p), 5F);
            MinecraftForge.EVENT_BUS.post(sword);
            check("Strong Back: +1 damage with an axe, none with a sword",
                axe.getAmount() == 6F && sword.getAmount() == 5F, axe.getAmount() + "," + sword.getAmount());
            // The target is removed so it doesn't linger for later groups.
            target.m_146870_();
        });

        // 16. Character D: the other half of Smith, the anvil discount, and the
        //     rest of Farmer.
        final net.minecraft.nbt.CompoundTag[] held = new net.minecraft.nbt.CompoundTag[1];
        guard("D: smith and farmer perks", () -> {
            // A is captured into held rather than into snapA, and the E group applies held when it
            // returns to A.
            held[0] = Snapshot.capture(p, "trade-a", snapA[0], System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-d", "Dunstan Test");
            cmd(p, "trade take smith");
            cmd(p, "trade take farmer");
            // D gets every listed Smith node and the Farmer perks, so the chance-based checks
            // below all run with the top ranks.
            for (String sk : List.of("tempering_1", "tempering_2", "smiths_mark", "thrifty_smelter_1", "thrifty_smelter_2", "cheap_anvil_1", "cheap_anvil_2", "masters_hand")) {
                unlockSkill(p, "smith", sk);
            }
            for (String sk : List.of("green_thumb_1", "green_thumb_2", "thrifty_hand", "herder", "hearty")) {
                unlockSkill(p, "farmer", sk);
            }

            // Master's Hand: 300 crafted pickaxes, starting from an empty pack.
            p.m_150109_().m_6211_();
            // The pack was just emptied, so the smelting counts below see only what the handlers
            // put there.
            int mastered = 0;
            // 300 crafted events, counting the pickaxes that come out enchanted; 10% is about 30,
            // and anything from 12 to 55 passes.
            for (int i = 0; i < 300; i++) {
                ItemStack pick = new ItemStack(Items.f_42385_);
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(
                    p, pick, new net.minecraft.world.SimpleContainer(9)));
                if (EnchantmentHelper.m_44843_(Enchantments.f_44984_, pick) > 0) {
                    mastered++;
                }
            }
            check("Master's Hand: about 10% of 300 crafted pickaxes get Efficiency I",
                mastered >= 12 && mastered <= 55, mastered);

            // Thrifty Smelter: 500 smelted iron ingots, then glass, which is left alone.
            for (int i = 0; i < 50; i++) {
                // 50 events of 10 ingots make 500 smelted. The posted stacks are never put in the
                // pack, so the whole pack count is read as the doubled share: 20% is about 100,
                // and 60 to 150 passes.
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemSmeltedEvent(
                    p, new ItemStack(Items.f_42416_, 10)));
            }
            int extraIngots = p.m_150109_().m_18947_(Items.f_42416_);
            check("Thrifty Smelter II: about 20% of 500 smelted ingots come twice",
                extraIngots >= 60 && extraIngots <= 150, extraIngots);
            // Glass goes through the same event, and the pack's glass count must not change.
            int glassBefore = p.m_150109_().m_18947_(Items.f_41904_);
            for (int i = 0; i < 50; i++) {
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemSmeltedEvent(
                    p, new ItemStack(Items.f_41904_, 10)));
            }
            check("Thrifty Smelter leaves glass alone", p.m_150109_().m_18947_(Items.f_41904_) == glassBefore, "");

            // A real crafting table: three iron ingots and two sticks make a pickaxe,
            // shift-clicked into a pack that already holds a plain one.
            p.m_150109_().m_6211_();
            // The pack was emptied and now gets one plain pickaxe, so the shift-click result lands
            // next to an identical unmarked twin.
            BlockPos table = base.m_7918_(-2, 0, -6);
            level.m_46597_(table, Blocks.f_50091_.m_49966_());
            ItemStack old = new ItemStack(Items.f_42385_);
            p.m_150109_().m_36054_(old);
            // A real crafting menu at a real table block, installed as the player's open menu so
            // that clicks go through vanilla slot handling.
            var craftingMenu = new net.minecraft.world.inventory.CraftingMenu(1, p.m_150109_(),
                ContainerLevelAccess.m_39289_(level, table));
            p.f_36096_ = craftingMenu;
            int smithBefore = xp(p, "smith");
            // In the vanilla crafting menu, slot 0 is the result and slots 1 to 9 are the grid.
            // Ingots across the top row (1, 2, 3) and sticks down the middle (5, 8) form the
            // pickaxe shape.
            for (int slot : new int[] {1, 2, 3}) {
                craftingMenu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42416_));
            }
            for (int slot : new int[] {5, 8}) {
                craftingMenu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42398_));
            }
            // The result slot must already show a pickaxe once the grid is filled.
            boolean recipe = craftingMenu.m_38853_(0).m_7993_().m_150930_(Items.f_42385_);
            // Shift-clicking the result moves the pickaxe into the pack, and Smith XP must rise by
            // exactly 8.
            craftingMenu.m_150399_(0, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, p);
            int craftedXp = xp(p, "smith") - smithBefore;
            check("a real crafting-table shift-click makes a pickaxe and pays Smith XP 8",
                recipe && craftedXp == 8, recipe + " xp " + craftedXp);
            int marked = 0;
            int unmarked = 0;
            // Scans every pack slot: the new pickaxe must carry the AurenSmith tag and the old one
            // must not, so exactly one of each is required.
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                var st = p.m_150109_().m_8020_(i);
                if (st.m_150930_(Items.f_42385_)) {
                    if (st.m_41783_() != null && st.m_41783_().m_128441_("AurenSmith")) {
                        marked++;
                    } else {
                        unmarked++;
                    }
                }
            }
            check("shift-click: exactly one pickaxe in the pack carries the Smith perks"
                + " (the new one or its identical twin)", marked == 1 && unmarked == 1, marked + " marked, " + unmarked + " plain");
            // The same grid again, this time clicked onto the cursor: the pickaxe
            // there must carry the marks too.
            for (int slot : new int[] {1, 2, 3}) {
                // The grid is filled again because the shift-click used it up.
                craftingMenu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42416_));
            }
            for (int slot : new int[] {5, 8}) {
                craftingMenu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42398_));
            }
            // A plain click puts the result on the cursor instead, and that carried stack must
            // hold the maker line.
            craftingMenu.m_150399_(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, p);
            var carried = craftingMenu.m_142621_();
            check("click-crafting: the pickaxe on the cursor is marked Made by Dunstan Test",
                carried.m_150930_(Items.f_42385_)
                    && carried.m_41698_("display").toString().contains("Made by Dunstan Test"),
                carried.m_41783_());
            // Empties the cursor and sets f_36096_ back to f_36095_, so later steps don't act on
            // the crafting menu.
            craftingMenu.m_142503_(ItemStack.f_41583_);
            p.f_36096_ = p.f_36095_;

            // Cheap Anvil II: a repair costs up to two levels less, never under one,
            // checked against the anvil's own cost.
            BlockPos anvilPos = base.m_7918_(-3, 0, -6);
            // A real anvil block is set so the menu's level access points at it.
            level.m_46597_(anvilPos, Blocks.f_50322_.m_49966_());
            var anvil = new net.minecraft.world.inventory.AnvilMenu(2, p.m_150109_(),
                ContainerLevelAccess.m_39289_(level, anvilPos));
            p.f_36096_ = anvil;
            // A worn pickaxe with two ingots as material, which should make the anvil's cost
            // greater than 1; the check requires that.
            ItemStack worn = new ItemStack(Items.f_42385_);
            worn.m_41721_(200);
            worn.m_41742_(6);
            anvil.m_38853_(0).m_5852_(worn);
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42416_, 2));
            // The anvil's own cost is read before the result is taken.
            int cost = anvil.m_39028_();
            // The player starts at 30 levels so that the outcome is a known number.
            p.m_9174_(30);
            anvil.m_150399_(2, 0, net.minecraft.world.inventory.ClickType.PICKUP, p);
            // The full cost is paid and up to two levels come back, with at least one always
            // charged. Cost 5 gives 30 - 5 + 2 = 27, so 3 are paid; cost 2 gives 30 - 2 + 1 = 29,
            // so 1 is paid.
            int expected = 30 - cost + Math.min(2, cost - 1);
            check("Cheap Anvil II: a " + cost + "-level repair costs " + Math.max(1, cost - 2),
                cost > 1 && p.f_36078_ == expected, "levels " + p.f_36078_ + ", expected " + expected);
            // Clears the cursor and restores the player's menu, as after crafting.
            anvil.m_142503_(ItemStack.f_41583_);
            p.f_36096_ = p.f_36095_;

            // Farmer: Green Thumb II and Thrifty Hand measured with real work.
            var box = new net.minecraft.world.phys.AABB(base.m_7918_(-8, -2, -8), base.m_7918_(8, 8, 8));
            // Clears drops left over from earlier groups before the wheat count.
            clearItems(level, box);
            BlockPos farm = base.m_7918_(4, 0, 6);
            level.m_46597_(farm.m_7495_(), Blocks.f_50093_.m_49966_());
            p.m_150109_().m_6211_();
            // 300 ripe wheat breaks by hand. The check subtracts 300, one wheat per break, and
            // treats the rest as doubled drops: 20% is about 60, and 25 to 100 passes.
            for (int i = 0; i < 300; i++) {
                breakWith(p, level, farm, ((CropBlock) Blocks.f_50092_).m_52289_(7), ItemStack.f_41583_, "farmer");
            }
            int wheat = countItems(level, box, Items.f_42405_);
            check("Green Thumb II: about 20% of 300 ripe wheat drop twice",
                wheat - 300 >= 25 && wheat - 300 <= 100, (wheat - 300) + " extra");
            clearItems(level, box);

            // Good Harvest: the ripe plant replants itself from the pack.
            unlockSkill(p, "farmer", "good_harvest");
            // Five seeds go into pack slot 21; a replant must leave four.
            p.m_150109_().m_6836_(21, new ItemStack(Items.f_42404_, 5));
            level.m_46597_(farm, ((CropBlock) Blocks.f_50092_).m_52289_(7));
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            p.f_8941_.m_9280_(farm);
            // The check is queued on TradePerks.NEXT_TICK, so it reads the block and the seed
            // count after the queued work rather than right after the break.
            TradePerks.NEXT_TICK.add(() ->
                check("Good Harvest: the ripe wheat replants itself from a seed in the pack",
                    level.m_8055_(farm).m_60713_(Blocks.f_50092_)
                        && p.m_150109_().m_18947_(Items.f_42404_) == 4,
                    level.m_8055_(farm) + " seeds " + p.m_150109_().m_18947_(Items.f_42404_)));

            // Thrifty Hand: about 30% of bone-meal uses are given back.
            int boneBefore = p.m_150109_().m_18947_(Items.f_42499_);
            // Each event carries its own fresh bone-meal stack, used up after the event as the host
            // does, and takes nothing from the pack, so any rise in the pack's count comes from what
            // the perk gives back.
            for (int i = 0; i < 300; i++) {
                ItemStack meal = new ItemStack(Items.f_42499_);
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.BonemealEvent(
                    p, level, farm, level.m_8055_(farm), meal));
                meal.m_41774_(1);
            }
            // Read on the next tick, like the replant check: 30% of 300 is 90, and 60 to 130
            // passes.
            TradePerks.NEXT_TICK.add(() -> {
                int back = p.m_150109_().m_18947_(Items.f_42499_) - boneBefore;
                check("Thrifty Hand: about 30% of 300 bone meal uses are given back",
                    back >= 60 && back <= 130, back);
            });

            // Herder: both parents free to breed again in half the time.
            Cow ma = EntityType.f_20557_.m_20615_(level);
            // A second pair of cows, kept apart from the earlier breeding pair.
            Cow pa = EntityType.f_20557_.m_20615_(level);
            ma.m_6027_(base.m_123341_() - 5.5, base.m_123342_(), base.m_123343_() + 2.5);
            pa.m_6027_(base.m_123341_() - 5.5, base.m_123342_(), base.m_123343_() + 3.5);
            level.m_7967_(ma);
            level.m_7967_(pa);
            ma.m_27595_(p);
            // Both parents start at age 6000, and the perk must halve each to 3000.
            ma.m_146762_(6000);
            pa.m_146762_(6000);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.BabyEntitySpawnEvent(
                ma, pa, (net.minecraft.world.entity.AgeableMob) (Object) EntityType.f_20557_.m_20615_(level)));
            // The parents' ages are read on the next tick.
            TradePerks.NEXT_TICK.add(() -> {
                // The cows are removed inside the queued check, after their ages have been read.
                check("Herder: both parents can breed again in half the time",
                    ma.m_146764_() == 3000 && pa.m_146764_() == 3000, ma.m_146764_() + "," + pa.m_146764_());
                ma.m_146870_();
                pa.m_146870_();
            });

            // Hearty: exhaustion counts at 85%.
            var food = p.m_36324_();
            // Exhaustion is set to 0 and a tick is posted before 1.0 is added, then a second tick
            // is posted; the value read last must be 1.0 × 0.85 = 0.85, within 1e-4.
            food.m_150378_(0F);
            p.f_19797_ = 1;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            food.m_38703_(1.0F);
            p.f_19797_ = 2;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            // The detail shows the raw exhaustion value, so a failing row shows the factor that
            // was actually applied.
            check("Hearty: 1.0 exhaustion becomes 0.85", Math.abs(food.m_150380_() - 0.85F) < 1e-4,
                food.m_150380_());
        });

        // 17. Character E: Fisher and Hunter perks through the event bus.
        LATER.add(() -> guard("E: fisher and hunter perks", () -> {
            // Runs three server ticks after the command. It leaves D by capturing and clearing
            // before becoming E.
            Snapshot.capture(p, "trade-d", null, System.currentTimeMillis() / 1000);
            Snapshot.clear(p);
            become(p, "trade-e", "Eadgar Test");
            cmd(p, "trade take fisher");
            cmd(p, "trade take hunter");
            // E unlocks only the perks these checks measure.
            unlockSkill(p, "fisher", "twin_catch");
            unlockSkill(p, "hunter", "skinner");
            unlockSkill(p, "hunter", "tracker");

            // Twin Catch: about 15% of 400 catches are doubled.
            p.m_150109_().m_6211_();
            // The pack was just emptied, and the posted catches never put their own fish in it, so
            // the count below holds only what the handler adds.
            var hook = new net.minecraft.world.entity.projectile.FishingHook(p, level, 0, 0);
            // 400 posted catches of one fish each; at 15%, about 60 come twice, and 30 to 100
            // passes.
            for (int i = 0; i < 400; i++) {
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemFishedEvent(
                    List.of(new ItemStack(Items.f_42526_)), 1, hook));
            }
            hook.m_146870_();
            int twins = p.m_150109_().m_18947_(Items.f_42526_);
            check("Twin Catch: about 15% of 400 catches come twice", twins >= 30 && twins <= 100, twins);

            // Skinner: about a quarter of animal kills drop one more.
            int added = 0;
            // Each round builds a new cow, not added to the world, with a one-item drop list; a
            // list longer than one after the event counts as an extra drop. 25% of 400 is 100, and
            // 60 to 140 passes.
            for (int i = 0; i < 400; i++) {
                Cow cow = EntityType.f_20557_.m_20615_(level);
                cow.m_6027_(base.m_123341_() + 6.5, base.m_123342_(), base.m_123343_() + 6.5);
                List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
                drops.add(new net.minecraft.world.entity.item.ItemEntity(level, cow.m_20185_(), cow.m_20186_(), cow.m_20189_(), new ItemStack(Items.f_42454_)));
                var ev = new net.minecraftforge.event.entity.living.LivingDropsEvent(cow,
                    level.m_269111_().m_269075_(p), drops, 0, true);
                MinecraftForge.EVENT_BUS.post(ev);
                if (ev.getDrops().size() > 1) {
                    added++;
                }
            }
            check("Skinner: about 25% of 400 animal kills drop one more", added >= 60 && added <= 140, added);
            // Nothing extra from a bred (no-hunt) animal.
            Cow bred = EntityType.f_20557_.m_20615_(level);
            // Tagged no-hunt by hand, the way the breeding handler tags a calf.
            bred.m_20049_("auren_nojob");
            List<net.minecraft.world.entity.item.ItemEntity> none = new ArrayList<>();
            none.add(new net.minecraft.world.entity.item.ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42454_)));
            int extraOnBred = 0;
            for (int i = 0; i < 100; i++) {
                // Each event gets a new copy of the one-item list, so an item added in one round
                // can't make the next round look extra.
                var ev = new net.minecraftforge.event.entity.living.LivingDropsEvent(bred,
                    level.m_269111_().m_269075_(p), new ArrayList<>(none), 0, true);
                MinecraftForge.EVENT_BUS.post(ev);
                if (ev.getDrops().size() > 1) {
                    extraOnBred++;
                }
            }
            check("Skinner gives nothing extra from bred animals", extraOnBred == 0, extraOnBred);

            // Tracker: what you hit glows.
            Zombie z1 = EntityType.f_20501_.m_20615_(level);
            z1.m_6027_(base.m_123341_() + 3.5, base.m_123342_(), base.m_123343_() + 3.5);
            level.m_7967_(z1);
            // A 1-damage hurt event from the player; afterwards the target must have the effect
            // the label calls glowing.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingHurtEvent(z1,
                level.m_269111_().m_269075_(p), 1F));
            check("Tracker: what you hit glows", z1.m_21023_(MobEffects.f_19619_), "");
            z1.m_146870_();

            // Clears E's state without capturing it and restores A from held, so the mock ends on
            // trade-a.
            Snapshot.clear(p);
            become(p, "trade-a", "Aelfric Test");
            Snapshot.apply(p, held[0]);
        }));

        // 18. Clean up: reset the switch, disconnect and remove the mock player and
        //     release the chunk.
        LATER.add(() -> {
            // Clears the switch override that the run set and changed along the way.
            TradesConfig.testEnabled = null;
            // Disconnects the mock's connection with a reason, then removes the mock through the
            // player list.
            p.f_8906_.m_9942_(Component.m_237113_("self-test done"));
            server.m_6846_().m_11286_(p);
            // Releases the chunk that was held loaded at the start of the run.
            level.m_8602_(0, 0, false);
        });

        // Arms the countdown: LATER runs on the third END tick after this, and then finish writes
        // the report.
        laterIn = 3;
    }

    /**
     * Removes every item entity in the box; it is used between sampling loops so that counts don't
     * mix.
     */
    private static void clearItems(ServerLevel level, net.minecraft.world.phys.AABB box) {
        for (ItemEntity e : level.m_45976_(ItemEntity.class, box)) {
            e.m_146870_();
        }
    }

    /**
     * Sums stack sizes rather than entities, so a stack of 3 counts as 3.
     */
    private static int countItems(ServerLevel level, net.minecraft.world.phys.AABB box, net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemEntity e : level.m_45976_(ItemEntity.class, box)) {
            if (e.m_32055_().m_150930_(item)) {
                n += e.m_32055_().m_41613_();
            }
        }
        return n;
    }

    /**
     * Like countItems but for every item type, which the Forester ratio needs.
     */
    private static int countAll(ServerLevel level, net.minecraft.world.phys.AABB box) {
        int n = 0;
        for (ItemEntity e : level.m_45976_(ItemEntity.class, box)) {
            n += e.m_32055_().m_41613_();
        }
        return n;
    }

    /**
     * Thin wrapper over Trades.meta, used by the mastery check.
     */
    private static net.minecraft.nbt.CompoundTag meta(ServerPlayer p) {
        return xyz.fennerix.auren.trades.Trades.meta(p);
    }

    /** The Smith XP that crafting the stack earns through the craft experience source. */
    private static int craftXp(ServerPlayer p, ItemStack stack) {
        // Evaluates the craft source's calculation for this stack, rounds it, and adds it through
        // SkillsAPI. The returned delta shows what the tree actually credited, so a wooden tool
        // that evaluates to 0 adds nothing.
        int before = xp(p, "smith");
        net.puffish.skillsmod.api.SkillsAPI.updateExperienceSources(p,
            net.puffish.skillsmod.experience.source.builtin.CraftItemExperienceSource.class,
            source -> (int) Math.round(source.calculation().evaluate(
                new net.puffish.skillsmod.experience.source.builtin.CraftItemExperienceSource.Data(p, stack))));
        return xp(p, "smith") - before;
    }

    /**
     * Smelting counterpart of craftXp: it evaluates the smelt source once for the whole stack, so
     * 3 ingots must come to 6, and it returns the Smith XP delta.
     */
    private static int smeltXp(ServerPlayer p, ItemStack stack) {
        int before = xp(p, "smith");
        net.puffish.skillsmod.api.SkillsAPI.updateExperienceSources(p,
            net.puffish.skillsmod.experience.source.builtin.SmeltItemExperienceSource.class,
            source -> (int) Math.round(source.calculation().evaluate(
                new net.puffish.skillsmod.experience.source.builtin.SmeltItemExperienceSource.Data(p, stack))));
        return xp(p, "smith") - before;
    }
}
