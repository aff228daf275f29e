/*
 * Starts the Weder mod and then drives it. init() registers the config specs and Forge listeners,
 * and adds some of them only when Cold Sweat or the Serene Seasons calendar is present.
 * onServerTick then calls each feature on a fixed stride of the tick number t. command() builds
 * the /weder tree. Its handlers read state out per player, hold wind, rain, air, fog or what is
 * coming, and force sweeps round the calling player. Each feature keeps its own state in its
 * class, and the commands reach it through hold, forget, describe, sweep and add calls.
 */
package xyz.fennerix.storms.weder;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import xyz.fennerix.storms.Outlook;
import xyz.fennerix.storms.Sky;
import xyz.fennerix.storms.client.ClientAmbient;

/**
 * Wires Weder together: registers its configs and event listeners, runs its server-tick schedule
 * and builds the /weder command with its small subcommands.
 */
public final class Weder {

    private Weder() {}

    /**
     * The Serene Seasons check is made once here, so Thaw's chunk-load listener is either added
     * for the whole run or never added. onServerTick, by contrast, re-checks Calendar.present() on
     * every tick.
     */
    public static void init() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WederConfig.SPEC, "weder-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, WederClientConfig.SPEC, WederClientConfig.FILE);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SeasonsConfig.SPEC, "weder-seasons.toml");
        // Client-only, so a dedicated server never loads the client class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAmbient.register());
        // onServerTick is private, and this method reference from inside the class is what lets
        // the bus call it.
        MinecraftForge.EVENT_BUS.addListener(Weder::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(Wind::onUseBlock);
        MinecraftForge.EVENT_BUS.addListener(Wind::onEntityJoin);
        MinecraftForge.EVENT_BUS.addListener(Land::onCropGrow);
        MinecraftForge.EVENT_BUS.addListener(Land::onLivingTick);
        // Only where Cold Sweat is loaded.
        if (ModList.get().isLoaded("cold_sweat")) {
            Warmth.register();
        }
        // The thaw on chunk load only exists with Serene Seasons present.
        if (Calendar.present()) {
            MinecraftForge.EVENT_BUS.addListener(Thaw::onChunkLoad);
        }
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SnowfallConfig.SPEC, "weder-snowfall.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SummerMeltConfig.SPEC, "weder-summermelt.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DayConfig.SPEC, "weder-day.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SandConfig.SPEC, "weder-sand.toml");
        // Unlike Thaw's chunk-load listener, this one is added whether or not the calendar is
        // present.
        MinecraftForge.EVENT_BUS.addListener(Snowfall::onChunkLoad);
    }

    /** Each family runs on its own stride, with phases offset so they do not all land on the same
     *  tick. */
    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires at both the START and the END of each tick. Without this check,
        // every feature would tick twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        // Only Feel receives now, which is read from the level. Every stride and the other ticking
        // classes go by t.
        long now = level.m_46467_();
        int t = server.m_129921_();

        // DayLength, Calendar, Thaw, Snowfall and Sand get no stride here and are called on every
        // tick. DayLength and Snowfall receive t, so any spacing they need is their own.
        DayLength.tick(level, t);
        if (Calendar.present()) { Calendar.tick(level); Thaw.tick(level); }

        // The four strides of 20 take different remainders, 17, 7, 13 and 3, so Winter, Feel, Wind
        // and Sea each run once every 20 ticks, never on the same tick as each other.
        if (t % 20 == 17) Winter.tick(level);
        Snowfall.tick(level, t);
        Sand.tick(level);
        if (t % 20 == 7)  Feel.tick(level, now);
        if (t % 20 == 13) Wind.tick(level);
        if (t % 20 == 3)  Sea.tick(level, t);
        // Remainder 21 gives 21 % 20 = 1, which no 20-stride uses, and 21 % 5 = 1, which is not
        // Land's remainder, so Ambient shares its tick with neither.
        if (t % 40 == 21) Ambient.tick(level);
        // Land runs on ticks 2, 7, 12, 17 and so on. It therefore coincides with Feel at remainder
        // 7 and with Winter at remainder 17.
        if (t % 5 == 2)   Land.step(level);
        // Since 57 % 20 = 17 and 57 % 5 = 2, Signs always runs on the same tick as Winter and
        // Land, for example at t = 57 and t = 257.
        if (t % 200 == 57) Signs.tick(level);
    }

    // --- /weder omen <severity> [inTicks] ---
    //
    // Holds what is coming until let go; a negative severity lets it go.
    private static int omen(CommandSourceStack source, double severity, int inTicks) {
        // The command range is -1..1, so any severity from -1 up to just below 0 passes null and
        // releases the hold. Zero or more holds a Coming with the given delay and a fixed reason
        // text.
        Outlook.hold(severity < 0 ? null
                : new Outlook.Coming(severity, inTicks, "held by staff"));
        Signs.forget();
        source.m_288197_(() -> Component.m_237113_(severity < 0
                ? "What is coming is let go: the plan speaks for itself again."
                : "Held: something of severity " + severity + " is coming in " + inTicks + " ticks, everywhere, until let go (-1)."),
                false);
        // The result is always 1, whether holding or releasing.
        return 1;
    }

    /** /weder date set <sub> [day]: moves the calendar, where Serene Seasons is present. */
    private static int date(CommandSourceStack source, String subSeason, int day) {
        // Without the calendar nothing is moved, and the reply is the same fixed line that /weder
        // date gives.
        String line = Calendar.present()
                ? Calendar.set(source.m_81377_().m_129783_(), subSeason, day)
                : "Serene Seasons is not here: there is no calendar.";
        // This reply passes true as the second argument, where the read-only replies pass false.
        source.m_288197_(() -> Component.m_237113_(line), true);
        return 1;
    }

    /** /weder thaw <clear|rime|unrime> [share]: sweep now round the calling player and report. */
    private static int thawNow(CommandSourceStack source, String mode, double share)
            throws CommandSyntaxException {
        // modeNamed gives 0 for a word it does not know. That, or a missing calendar, sends an
        // error and returns 0 instead of a count.
        int m = Thaw.modeNamed(mode);
        if (m == 0 || !Calendar.present()) {
            source.m_81352_(Component.m_237113_("clear, rime or unrime (and Serene Seasons must be here)."));
            return 0;
        }
        // Only the sweep is timed. The difference in nanoseconds is divided by 1000 to give
        // microseconds, so for example 2,500,000 ns reads as 2500 us.
        long t0 = System.nanoTime();
        // source.m_81375_() may throw CommandSyntaxException, which this method passes on. In that
        // case nothing is swept.
        int n = Thaw.sweep(source.m_81375_(), m, share);
        long us = (System.nanoTime() - t0) / 1000L;
        source.m_288197_(() -> Component.m_237113_("Round once (" + mode + "): " + n
                + " column(s) changed in " + us + " us."), false);
        // The number of changed columns is also the command's result, so a sweep that changes
        // nothing returns 0.
        return n;
    }

    /**
     * The requires check sits on the root, so it gates every subcommand, because they are only
     * reachable through /weder. Bare /weder reads Feel.describe out for every online player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Optional arguments work by giving both the short and the long node an executes. Omen
        // without inTicks uses 1200, date set without day uses 1, thaw without share uses 1.0, and
        // wind without towards uses 90.0. Word arguments such as subSeason and mode accept any
        // word. Their suggestions only offer choices: subSeason's are the names for 0..11,
        // lowercased with Locale.ROOT so the server's locale cannot change them.
        return Commands.m_82127_("weder")
            .requires(s -> s.m_6761_(2))
            .executes(c -> {
                // Each player's line is computed before the lambda, so the reply supplier captures
                // a finished string.
                for (ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
                    String line = Feel.describe(p);
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                }
                return 1;
            })
            // The running cost report, and resetting its count.
            .then(Commands.m_82127_("cost")
                .executes(c -> {
                    // Both report and reset are handed the current t from the server.
                    String line = Budget.report(
                            c.getSource().m_81377_().m_129921_());
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                })
                .then(Commands.m_82127_("reset")
                    .executes(c -> {
                        Budget.reset(
                                c.getSource().m_81377_().m_129921_());
                        return 1;
                    })))
            // --- Hold the wind for ten minutes at a strength; towards defaults to the east.
            .then(Commands.m_82127_("wind")
                .then(Commands.m_82129_("kmh", DoubleArgumentType.doubleArg(-1, 300))
                    .executes(c -> {
                        // Sea and Fog are told to forget before the wind is forced, in both the
                        // bare form and the towards form.
                        Sea.forget();
                        Fog.forget();
                        // The bearing is fixed at 90.0, which the reply calls east. kmh comes in
                        // from -1..300 and is passed on unchanged. 600 is the hold length that the
                        // replies call ten minutes.
                        Sky.forceWind(c.getSource().m_81372_(),
                                DoubleArgumentType.getDouble(c, "kmh"), 90.0, 600);
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                "The wind is held, towards the east, for ten minutes (-1 lets it go)."), false);
                        return 1;
                    })
                    .then(Commands.m_82129_("towards", DoubleArgumentType.doubleArg(0, 360))
                        .executes(c -> {
                            Sea.forget();
                            Fog.forget();
                            Sky.forceWind(c.getSource().m_81372_(),
                                    DoubleArgumentType.getDouble(c, "kmh"),
                                    DoubleArgumentType.getDouble(c, "towards"), 600);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "The wind is held for ten minutes."), false);
                            return 1;
                        }))))
            // --- The sea, read out for every player.
            .then(Commands.m_82127_("sea")
                .executes(c -> {
                    for (ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
                        String line = Sea.describe(p);
                        c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }))
            // --- The land, read out for every player.
            .then(Commands.m_82127_("land")
                .executes(c -> {
                    for (ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
                        String line = Land.describe(p);
                        c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }))
            // --- Hold the air temperature for ten minutes; -100 lets it go.
            .then(Commands.m_82127_("temp")
                .then(Commands.m_82129_("c", DoubleArgumentType.doubleArg(-100, 60))
                    .executes(c -> {
                        double v = DoubleArgumentType.getDouble(c, "c");
                        // The argument's floor is -100, so only exactly -100 reaches the NaN
                        // branch, and Sky.forceTemp takes NaN as a release. Any other value is
                        // held as given, for example 25.0 is held as 25.0.
                        Sky.forceTemp(c.getSource().m_81372_(),
                                v <= -100 ? Double.NaN : v, 600);
                        c.getSource().m_288197_(() -> Component.m_237113_(v <= -100
                                ? "The air is let go."
                                : "The air is held at " + v + " C for ten minutes (-100 lets it go)."), false);
                        return 1;
                    })))
            // --- Hold the fog at a thickness, or give it back. -1 lets go.
            .then(Commands.m_82127_("fog")
                .then(Commands.m_82129_("thickness", DoubleArgumentType.doubleArg(-1, 1))
                    .executes(c -> {
                        double v = DoubleArgumentType.getDouble(c, "thickness");
                        // The raw value goes to Fog.hold, negatives included. Only the reply
                        // treats v < 0 separately, which within -1..1 means -1 up to just below 0.
                        Fog.hold(v);
                        c.getSource().m_288197_(() -> Component.m_237113_(v < 0
                                ? "The fog is let go."
                                : "The fog is held at " + v + " until let go (-1), where [fog] is on."), false);
                        return 1;
                    })))
            // --- The signs, read out for every player.
            .then(Commands.m_82127_("signs")
                .executes(c -> {
                    for (ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
                        String line = Signs.describe(p);
                        c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }))
            // --- Hold what is coming, at a severity; inTicks defaults to 1200.
            .then(Commands.m_82127_("omen")
                .then(Commands.m_82129_("severity", DoubleArgumentType.doubleArg(-1, 1))
                    .executes(c -> omen(c.getSource(), DoubleArgumentType.getDouble(c, "severity"), 1200))
                    .then(Commands.m_82129_("inTicks", IntegerArgumentType.integer(0, 480_000))
                        .executes(c -> omen(c.getSource(),
                                DoubleArgumentType.getDouble(c, "severity"),
                                IntegerArgumentType.getInteger(c, "inTicks"))))))
            // --- What the Serene Seasons calendar says, and moving it.
            .then(Commands.m_82127_("date")
                .executes(c -> {
                    // With no calendar, nothing is read and a fixed line is sent instead.
                    String line = Calendar.present()
                        ? Calendar.describe(c.getSource().m_81377_().m_129783_())
                        : "Serene Seasons is not here: there is no calendar.";
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                })
                // Move it: /weder date set <sub> [day], day defaulting to 1.
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("subSeason", StringArgumentType.word())
                        .suggests((c, sb) -> SharedSuggestionProvider.m_82981_(
                            IntStream.range(0, 12)
                                .mapToObj(i -> Calendar.name(i)
                                    .toLowerCase(Locale.ROOT)), sb))
                        .executes(c -> date(c.getSource(),
                                StringArgumentType.getString(c, "subSeason"), 1))
                        .then(Commands.m_82129_("day", IntegerArgumentType.integer(1, 400))
                            .executes(c -> date(c.getSource(),
                                    StringArgumentType.getString(c, "subSeason"),
                                    IntegerArgumentType.getInteger(c, "day")))))))
            // --- The thaw: its state, or a sweep now in the given mode.
            .then(Commands.m_82127_("thaw")
                .executes(c -> {
                    // Thaw.describe is called without a calendar check, unlike the thaw sweep.
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            Thaw.describe()), false);
                    return 1;
                })
                .then(Commands.m_82129_("mode", StringArgumentType.word())
                    .suggests((c, sb) -> SharedSuggestionProvider.m_82967_(
                            new String[] {"clear", "rime", "unrime"}, sb))
                    .executes(c -> thawNow(c.getSource(),
                            StringArgumentType.getString(c, "mode"), 1.0))
                    .then(Commands.m_82129_("share", DoubleArgumentType.doubleArg(0, 1))
                        .executes(c -> thawNow(c.getSource(),
                                StringArgumentType.getString(c, "mode"),
                                DoubleArgumentType.getDouble(c, "share"))))))
            // What winter is doing, read out for every player.
            .then(Commands.m_82127_("winter")
                .executes(c -> {
                    for (ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
                        String line = Winter.describe(p);
                        c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }))
            // --- The sand drifts: their state, or one pass round the calling player now.
            .then(Commands.m_82127_("sand")
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            Sand.describe()), false);
                    return 1;
                })
                .then(Commands.m_82127_("sweep")
                    .executes(c -> {
                        // Unlike the snowfall and thaw sweeps, the count is only reported here.
                        // The command returns 1 even when no column changed.
                        int n = Sand.sweep(c.getSource().m_81375_());
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                "The wind has been round the drifts: "
                                + n + " column(s) lost a layer."), false);
                        return 1;
                    })))
            // --- The snow ledger round the calling player: read it, bring the ground to it, or add
            //     layers to the square they stand on.
            .then(Commands.m_82127_("snowfall")
                .executes(c -> {
                    String line = Snowfall.describe(
                            c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                })
                .then(Commands.m_82127_("sweep")
                    .executes(c -> {
                        // The ledger and the sweep both work round the calling player, so running
                        // this from a non-player source throws before anything changes.
                        int n = Snowfall.sweep(
                                c.getSource().m_81375_());
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                "The ground round you has been brought to the ledger: "
                                + n + " column(s) changed."), false);
                        // The command's result is the number of changed columns, so 0 means the
                        // ground already matched the ledger.
                        return n;
                    }))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("layers", DoubleArgumentType.doubleArg(-8, 8))
                        .executes(c -> {
                            var p = c.getSource().m_81375_();
                            // layers comes from -8..8 and is narrowed to float. add is given the
                            // player's level and the two coordinates of their square, and returns
                            // the ledger's new reading, which is what the reply shows.
                            float now = Snowfall.add(
                                    p.m_284548_(), p.m_146903_(), p.m_146907_(),
                                    (float) DoubleArgumentType.getDouble(c, "layers"));
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "This square's ledger now reads " + now + " layer(s)."), false);
                            return 1;
                        }))))
            // --- The day length in the overworld.
            .then(Commands.m_82127_("day")
                .executes(c -> {
                    String line = DayLength.describe(
                            c.getSource().m_81377_().m_129783_());
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                }))
            // --- The last lightning bolt, read out.
            .then(Commands.m_82127_("lightning")
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Lightning: " + Wind.lastBolt + "."), false);
                    return 1;
                }))
            // --- Force the fire sweep by hand over the wind radius round the calling player.
            // Returns the number of flames changed.
            .then(Commands.m_82127_("sweep")
                .executes(c -> {
                    var p = c.getSource().m_81375_();
                    // The loop visits (2r+1)² columns. For example, r = 8 gives 17 × 17 = 289
                    // calls to Wind.look, and each true result counts as one changed flame.
                    int r = WederConfig.WIND_RADIUS.get();
                    int changed = 0;
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                        if (Wind.look(p.m_284548_(),
                                p.m_146903_() + dx, p.m_146907_() + dz,
                                WederConfig.GUTTER.get(), WederConfig.FIRE_SPREAD.get()))
                            changed++;
                    // changed is mutated in the loop, so it cannot be captured by the reply
                    // lambda. This final copy can be.
                    final int n = changed;
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "The wind has been round: " + n + " flame(s) changed."), false);
                    // The command's result is the flame count, so 0 means nothing changed.
                    return n;
                }))
            // --- Hold the rain on or off for ten minutes.
            .then(Commands.m_82127_("rain")
                .then(Commands.m_82129_("on", BoolArgumentType.bool())
                    .executes(c -> {
                        // true becomes 1 and false becomes 0, held for the same 600 as the wind
                        // and air holds.
                        Sky.forceRain(c.getSource().m_81372_(),
                                BoolArgumentType.getBool(c, "on") ? 1 : 0, 600);
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                "The rain is held for ten minutes."), false);
                        return 1;
                    })));
    }
}
