/*
 * Registers the /trains command tree and runs its three subcommands against Create's global
 * railway. list prints one line per train, timetable replaces a train's schedule with a looping
 * run through named stations, and clear discards a train's schedule. timetable and clear both use
 * find, which resolves the train argument to exactly one train by its displayed name, and fail,
 * which reports a message and yields 0. Each handler returns the brigadier command result: the
 * train count for list, 1 on success and 0 on any refusal.
 */
package xyz.fennerix.trains;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.condition.ScheduledDelay;
import com.simibubi.create.content.trains.schedule.condition.TimedWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class TrainCommands {

    private TrainCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires check at level 2 gates the whole tree. waitSeconds is limited to 1 through
        // 3600, so brigadier rejects other values before timetable runs. stops is a greedy
        // argument, so it must come last and takes the rest of the line, commas and spaces
        // included.
        d.register(Commands.m_82127_("trains")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("list").executes(TrainCommands::list))
                .then(Commands.m_82127_("timetable")
                        .then(Commands.m_82129_("train", StringArgumentType.string())
                                .suggests((c, b) -> {
                                    // Suggestions come from the live train names, escaped so a
                                    // name with spaces or quotes parses back as the single string
                                    // argument that find compares against.
                                    Create.RAILWAYS.trains.values()
                                            .forEach(t -> b.suggest(StringArgumentType.escapeIfRequired(
                                                    t.name.getString())));
                                    return b.buildFuture();
                                })
                                .then(Commands.m_82129_("waitSeconds", IntegerArgumentType.integer(1, 3600))
                                        .then(Commands.m_82129_("stops", StringArgumentType.greedyString())
                                                .executes(TrainCommands::timetable)))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("train", StringArgumentType.string())
                                .executes(TrainCommands::clear))));
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        for (Train t : Create.RAILWAYS.trains.values()) {
            // Station names come from every station point on the train's graph, not from its
            // schedule, and a repeated name is shown once; a train with no graph lists none.
            String stops = t.graph == null
                    ? ""
                    : t.graph.getPoints(EdgePointType.STATION).stream()
                            .map(s -> s.name)
                            .distinct()
                            .collect(Collectors.joining(", "));
            // Example: a derailed three-carriage train with a four-entry schedule reads "Name: 3
            // carriages, 4 stops, DERAILED; its track reaches: A, B". NO CONDUCTOR appears only
            // when neither end has a conductor.
            String line = t.name.getString()
                    + ": " + t.carriages.size() + " carriages, "
                    + (t.runtime.getSchedule() == null ? "no timetable"
                            : t.runtime.getSchedule().entries.size() + " stops")
                    + (t.derailed ? ", DERAILED" : "")
                    + (!t.hasForwardConductor() && !t.hasBackwardConductor() ? ", NO CONDUCTOR" : "")
                    + "; its track reaches: " + stops;
            c.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        // Returns the number of trains in the railway, so 0 means there were none to list.
        return Create.RAILWAYS.trains.size();
    }

    private static int timetable(CommandContext<CommandSourceStack> c) {
        Train train = find(c);
        // find has already reported why no train was picked.
        if (train == null)
            return 0;
        // These checks run before the stops are parsed, so a train that cannot follow a timetable
        // is refused whatever was typed.
        if (train.derailed)
            return fail(c, "That train is derailed.");
        if (train.invalid || train.graph == null)
            return fail(c, "That train has no usable track graph.");
        if (!train.hasForwardConductor() && !train.hasBackwardConductor())
            return fail(c, "That train has no conductor seated, so it would never leave.");
        int wait = IntegerArgumentType.getInteger(c, "waitSeconds");
        // Holds every station name on the train's graph, used both for the lookup and for the list
        // shown when a name is missing.
        Set<String> reached = train.graph.getPoints(EdgePointType.STATION).stream()
                .map(s -> s.name).collect(Collectors.toSet());
        List<String> stops = new ArrayList<>();
        // Each comma-separated piece is trimmed, so "A, B" and "A,B" give the same stops.
        for (String raw : StringArgumentType.getString(c, "stops").split(",")) {
            String stop = raw.trim();
            if (!reached.contains(stop))
                return fail(c, "No station called \"" + stop + "\" on this train's track. It reaches: "
                        + String.join(", ", reached));
            // A name in the set may still belong to several stations. The count must be exactly
            // one, because the destination written below carries only the name.
            long matches = train.graph.getPoints(EdgePointType.STATION).stream()
                    .filter(s -> s.name.equals(stop))
                    .count();
            if (matches != 1)
                return fail(c, "That station name is ambiguous. Use unique native station names before changing schedules.");
            stops.add(stop);
        }
        // Checked after every name has passed, so a bad name is reported ahead of a list that is
        // too short.
        if (stops.size() < 2)
            return fail(c, "A timetable needs at least two stops, separated by commas.");
        // The schedule is cyclic, so after the last entry it returns to the first. Each entry is a
        // destination whose Text is the station name, plus one wait group holding a single delay.
        // For stops A,B and a wait of 30 the schedule is: go to A, wait 30 s, go to B, wait 30 s,
        // then repeat.
        Schedule schedule = new Schedule();
        schedule.cyclic = true;
        for (String stop : stops) {
            ScheduleEntry entry = new ScheduleEntry();
            DestinationInstruction go = new DestinationInstruction();
            go.getData().m_128359_("Text", stop);
            entry.instruction = go;
            ScheduledDelay delay = new ScheduledDelay();
            delay.getData().m_128405_("Value", wait);
            delay.getData().m_128405_("TimeUnit", TimedWaitCondition.TimeUnit.SECONDS.ordinal());
            entry.conditions = new ArrayList<>();
            // Conditions are a list of groups; the delay sits alone in one group, copied into a
            // mutable list.
            entry.conditions.add(new ArrayList<>(List.of(delay)));
            schedule.entries.add(entry);
        }
        // Replaces whatever schedule the train already had.
        train.runtime.setSchedule(schedule, false);
        String done = train.name.getString()
                + " now runs " + String.join(" > ", stops)
                + " and round again, " + wait + " s at each stop.";
        c.getSource().m_288197_(() -> Component.m_237113_(done), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        Train train = find(c);
        if (train == null)
            return 0;
        // Runs without the derailed and conductor checks that timetable applies.
        train.runtime.discardSchedule();
        String done = train.name.getString() + " has no timetable now.";
        c.getSource().m_288197_(() -> Component.m_237113_(done), true);
        return 1;
    }

    private static Train find(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "train");
        // Matches the exact displayed name, case included, across all trains.
        List<Train> matches = Create.RAILWAYS.trains.values().stream()
                .filter(t -> t.name.getString().equals(name))
                .toList();
        if (matches.size() == 1)
            return matches.get(0);
        // When two or more trains share the name, the command refuses rather than picking one.
        if (matches.size() > 1) {
            fail(c, "That train name is ambiguous. Select a UUID in railway control.");
            return null;
        }
        c.getSource().m_81352_(Component.m_237113_("No train called \"" + name + "\". /trains list shows them."));
        return null;
    }

    private static int fail(CommandContext<CommandSourceStack> c, String why) {
        c.getSource().m_81352_(Component.m_237113_(why));
        return 0;
    }
}
