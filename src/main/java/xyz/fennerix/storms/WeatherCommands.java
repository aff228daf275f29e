/*
 * Builds one Brigadier command tree and registers it when register receives the commands event.
 * Each leaf reads a level or player from the source and calls into WeatherEngine, Plans, MapExport
 * or the radar classes. The returned text is printed through say. status, events, plans, front and
 * forecast take their level from the server object, while here and spawn use the calling player's
 * own level.
 */
package xyz.fennerix.storms;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;

import xyz.fennerix.storms.radar.RadarAccess;
import xyz.fennerix.storms.radar.RadarData;
import xyz.fennerix.storms.weder.Weder;

/**
 * The {@code /aurenweather} command tree. Everything but {@code here} and
 * the {@link Weder} subtree needs permission level 2.
 *
 * <ul>
 *   <li>{@code status}: the weather status</li>
 *   <li>{@code here}: what is happening at your position (anyone)</li>
 *   <li>{@code reload}: re-read the weather profiles</li>
 *   <li>{@code events [clear]}: list or clear active events</li>
 *   <li>{@code front}: force a new system now</li>
 *   <li>{@code spawn <kind>}: force a storm near you</li>
 *   <li>{@code forecast}: the forecast for spawn</li>
 *   <li>{@code plans}: the planning table</li>
 *   <li>{@code radar}: open the admin radar view</li>
 *   <li>{@code radars}: radar summary</li>
 * </ul>
 */
final class WeatherCommands {

    private WeatherCommands() {}

    /** Storm kinds accepted by {@code spawn}. */
    private static final String[] KINDS = {
            "tornado", "hurricane", "tropical_storm", "severe",
            "squall", "derecho", "blizzard", "snowstorm",
            "heat_wave", "cold_snap", "cell", "supercell"
    };

    static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("aurenweather")
                .then(Weder.command())
                // Admin radar view
                .then(Commands.m_82127_("radar").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            // Needs a player as the source, since the view is opened for that
                            // player.
                            RadarAccess.openAdmin(c.getSource().m_81375_());
                            return 1;
                        }))
                .then(Commands.m_82127_("radars").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            RadarData data = RadarData.get(c.getSource().m_81372_());
                            String s = data.describe();
                            // The description is built before the lambda, so the supplier only
                            // wraps a finished string.
                            c.getSource().m_288197_(() -> Component.m_237113_(s), false);
                            return 1;
                        }))
                // Anyone may ask what is happening at their position.
                .then(Commands.m_82127_("here").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    String s = WeatherEngine.status(p.m_284548_(), p);
                    // Keeps only the lines for the caller's spot, fronts and any wave or snap
                    // event. If none match, the reply is an empty string.
                    String here = s.lines().filter(l -> l.startsWith("Here:")
                            || l.startsWith("Front") || l.contains("wave")
                            || l.contains("snap")).reduce((a, b) -> a + "\n" + b).orElse("");
                    return say(c, here);
                }))
                .then(Commands.m_82127_("status").requires(s -> s.m_6761_(2))
                        .executes(c -> say(c, WeatherEngine.status(
                                c.getSource().m_81377_().m_129783_(),
                                c.getSource().m_230896_()))))
                .then(Commands.m_82127_("reload").requires(s -> s.m_6761_(2))
                        .executes(c -> say(c, WeatherEngine.loadProfiles())))
                .then(Commands.m_82127_("events").requires(s -> s.m_6761_(2))
                        .executes(c -> say(c, WeatherEngine.describeEvents(
                                c.getSource().m_81377_().m_129783_())))
                        .then(Commands.m_82127_("clear")
                                .executes(c -> say(c, WeatherEngine.clearEvents(
                                        c.getSource().m_81377_().m_129783_())))))
                .then(Commands.m_82127_("plans").requires(s -> s.m_6761_(2))
                        .executes(c -> say(c, Plans.describe(
                                c.getSource().m_81377_().m_129783_().m_46467_()))))
                .then(Commands.m_82127_("forecast").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            // No forecast lines means none has been built yet.
                            List<String> lines = MapExport.forecastLines(
                                    c.getSource().m_81377_().m_129783_());
                            // MapExport returns null until a forecast has been built, which is the
                            // case the first branch reports.
                            return say(c, lines == null
                                    ? "No forecast yet: it is built with the web map's"
                                    + " radar (mapRadar, and a bluemap/web/auren folder)."
                                    : "Forecast for spawn:\n"
                                    + String.join("\n", lines));
                        }))
                .then(Commands.m_82127_("front").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            ServerLevel level = c.getSource().m_81377_().m_129783_();
                            WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
                            // Starts a system at once at WeatherEngine.centre, with the level's
                            // current time and profile. It then replies with the full status, so
                            // the new front can be seen.
                            WeatherEngine.newSystem(level, wm, WeatherState.get(level),
                                    WeatherEngine.profile(level), level.m_46467_(),
                                    WeatherEngine.centre(level));
                            return say(c, WeatherEngine.status(level, c.getSource().m_230896_()));
                        }))
                .then(Commands.m_82127_("spawn").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(KINDS, b))
                                .executes(WeatherCommands::spawn))));
    }

    private static int spawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ServerLevel level = p.m_284548_();
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        WeatherState state = WeatherState.get(level);
        long now = level.m_46467_();
        String kind = StringArgumentType.getString(c, "kind");
        float h = WeatherEngine.heading(state, wm);
        // Each branch yields whether something was made. Branches that call void methods always
        // yield true, so a failure inside them is never reported as false.
        boolean ok = switch (kind) {
            case "tornado", "severe" -> WeatherEngine.spawnStorm(level, wm, state, p,
                    WeatherEngine.upwind(p, h, StormConfig.SPAWN_DISTANCE.get()), h, kind);
            case "hurricane", "tropical_storm" -> WeatherEngine.tropical(level, wm, state, p, kind);
            case "squall", "derecho" -> {
                // Squall lines need a cold front; with none near the player, the command reports
                // failure without building anything.
                Front f = WeatherEngine.nearestCold(state, p.m_20185_(), p.m_20189_(), now);
                if (f == null) yield false;
                // The last argument selects the derecho variant of the same line builder.
                WeatherEngine.line(level, wm, state, p, f, now, kind.equals("derecho"));
                yield true;
            }
            case "blizzard" -> {
                WeatherEngine.blizzard(level, wm, state, p, now);
                yield true;
            }
            case "snowstorm" -> WeatherEngine.spawnSnowstorm(level, wm, state, p);
            // A single cell or a supercell near the player.
            case "cell", "supercell" -> {
                Cells.near(p, kind.equals("supercell"), now);
                yield true;
            }
            case "heat_wave" -> {
                // Heat wave and cold snap use the same event call, differing only in the event
                // name and the signed value passed straight through.
                WeatherEngine.startEvent(level, state, "heat_wave", 8.0, 2, now);
                yield true;
            }
            case "cold_snap" -> {
                WeatherEngine.startEvent(level, state, "cold_snap", -10.0, 2, now);
                yield true;
            }
            default -> false;
        };
        // One failure message covers every false branch, including an unknown kind.
        return say(c, ok ? kind + " made; see /aurenweather status"
                : kind + " could not form here (no cold front, or no warm sea; see the log)");
    }

    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        // Always returns 1 as the command result, so every command that replies through say counts
        // as a success.
        return 1;
    }
}
