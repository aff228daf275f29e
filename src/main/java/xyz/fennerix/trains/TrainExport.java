/*
 * Runs from the server tick, rebuilding one of two JSON snapshots when its interval comes round
 * and handing the text to a SnapshotWriter. trains() turns every valid train into position, speed,
 * state and schedule data. tracks() turns every track network into overworld polylines plus
 * station dots. The static writer and the failed flag are shared across ticks. stop closes the
 * writer, and a later tick replaces it only once the closed writer reports that it has terminated.
 */
package xyz.fennerix.trains;

import com.google.gson.Gson;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.condition.TimedWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Dumps the live railway to {folder}/trains.json and tracks.json: where every
 * train is and what it is doing, and the track it runs on.
 */
final class TrainExport {

    /** Spacing of points written into a curve. */
    private static final double CURVE_STEP = 8.0;

    /** How often the track is re-read, in ticks. */
    private static final int TRACK_EVERY_TICKS = 1200;

    private static final Gson GSON = new Gson();

    /**
     * tick replaces this field after a close, so every use reads the field afresh rather than
     * holding on to an old writer.
     */
    private static SnapshotWriter writer = new SnapshotWriter();

    /**
     * Set after a failed read and cleared once a snapshot is built without an exception, which
     * keeps the warning to one per run of failures.
     */
    private static boolean failed;

    private TrainExport() {
    }

    static void tick(MinecraftServer server) {
        if (!TrainsConfig.ENABLED.get())
            return;
        // The replacement starts only after the old writer has terminated, so the two never run
        // side by side.
        if (writer.closed()) {
            if (!writer.terminated())
                return; // still draining the previous run's last write
            writer = new SnapshotWriter();
        }

        int tick = server.m_129921_();
        // The offset of 1 keeps the two jobs off the same tick. The train interval is a whole
        // number of seconds, so it is a multiple of 20, and a tick 1 past a multiple of 1200 is
        // also 1 past a multiple of 20. With SECONDS at 5, trains are built on ticks 0, 100, 200
        // and so on, and tracks on 1, 1201, 2401 and so on.
        boolean curves = tick % TRACK_EVERY_TICKS == 1;
        boolean moving = tick % (TrainsConfig.SECONDS.get() * 20) == 0;
        if (!curves && !moving)
            return;

        try {
            // Nothing is built while the writer is not ready for that file, so a slow write drops
            // snapshots instead of queueing them.
            if (curves && writer.ready("tracks.json"))
                write("tracks.json", tracks(), true);
            if (moving && writer.ready("trains.json")) {
                Map<String, Object> snapshot = trains();
                // The time in milliseconds is added after building, so the trains file records
                // when it was taken. Tracks carry no time, so identical track text can be skipped
                // when unchanged.
                snapshot.put("t", System.currentTimeMillis());
                write("trains.json", snapshot, false);
            }
            failed = false;
        } catch (RuntimeException e) {
            // A failed read costs one snapshot and is logged once until a read succeeds again.
            if (!failed)
                AurenTrains.LOG.warn("Could not read the railway", e);
            failed = true;
        }
    }

    /** Shuts the writer down. */
    static void stop() {
        writer.close();
    }

    private static void write(String name, Map<String, Object> body, boolean skipIfUnchanged) {
        // The folder setting is resolved against the game directory on every write. Write failures
        // arrive through the callback and are logged per file; they never set failed, which covers
        // reads only.
        Path directory = FMLPaths.GAMEDIR.get().resolve(TrainsConfig.FOLDER.get());
        writer.submit(directory, name, GSON.toJson(body), skipIfUnchanged,
                error -> AurenTrains.LOG.warn("Could not write {}: {}", name, error.toString()));
    }

    // ── Trains ───────────────────────────────────────────────────────────

    private static Map<String, Object> trains() {
        List<Object> out = new ArrayList<>();
        for (Train train : Create.RAILWAYS.trains.values()) {
            // Skip trains that are invalid or have no graph to be placed on.
            if (train.invalid || train.graph == null)
                continue;
            out.add(train(train));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("trains", out);
        return body;
    }

    private static Map<String, Object> train(Train train) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", train.id.toString());
        t.put("name", train.name.getString());
        // Blocks a second at 20 ticks a second, to one decimal.
        t.put("speed", Math.round(Math.abs(train.speed) * 200.0) / 10.0);
        t.put("state", state(train));

        // Every carriage, by the leading point of its leading bogey.
        List<double[]> cars = new ArrayList<>();
        for (Carriage carriage : train.carriages) {
            // Positions are taken through the train's graph, which trains() has already checked is
            // not null.
            Vec3 point = carriage.leadingBogey().leading().getPosition(train.graph);
            cars.add(new double[] {round(point.f_82479_), round(point.f_82480_), round(point.f_82481_)});
        }
        t.put("cars", cars);

        GlobalStation at = NativeDispatch.standingAt(train);
        if (at != null) {
            t.put("at", at.name);
        }
        if (train.navigation.destination != null) {
            t.put("to", train.navigation.destination.name);
            // Only while the train is moving.
            if (train.speed != 0)
                t.put("left", Math.round(train.navigation.distanceToDestination));
        }

        ScheduleRuntime runtime = train.runtime;
        Schedule schedule = runtime.getSchedule();
        if (schedule != null) {
            // current is the schedule's index of the entry in progress, read against the order of
            // stops.
            t.put("current", runtime.currentEntry);
            t.put("loops", schedule.cyclic);
            List<Object> stops = new ArrayList<>();
            for (ScheduleEntry entry : schedule.entries)
                stops.add(stop(entry));
            t.put("stops", stops);

            // Create's own predictions of the coming stops, with seconds to each where known.
            List<Object> next = new ArrayList<>();
            // Each prediction becomes a two-element array of destination and seconds. A negative
            // tick count is written as null; otherwise ticks are divided by 20 in whole seconds,
            // so 250 ticks give 12.
            for (var prediction : runtime.submitPredictions())
                next.add(new Object[] {
                        prediction.destination,
                        prediction.ticks < 0 ? null : prediction.ticks / 20
                });
            t.put("next", next);
        }
        return t;
    }

    /**
     * What a train is doing, in one word the panel can show.
     */
    private static String state(Train train) {
        // Order matters: derailed wins over everything, and a station stop wins over signal and
        // speed. A paused schedule counts as no timetable, so such a train reads parked or driven.
        if (train.derailed)
            return "derailed";
        ScheduleRuntime runtime = train.runtime;
        boolean timetabled = runtime.getSchedule() != null && !runtime.paused;

        // Standing at a station.
        if (train.getCurrentStation() != null)
            return timetabled ? "stopped" : "parked";
        // A line held at a signal is not broken.
        if (train.navigation.waitingForSignal != null && train.speed == 0)
            return "signal";
        if (train.speed != 0)
            return timetabled ? "running" : "driven";
        // A timetable with no driver does nothing forever, and looks like all the others.
        if (timetabled && !train.hasForwardConductor() && !train.hasBackwardConductor())
            return "nodriver";
        // Moving trains returned above, so this is a stationary train that is not at a station or
        // held at a signal.
        return timetabled ? "stopped" : "parked";
    }

    /**
     * One scheduled stop: the station filter for a destination, otherwise the
     * instruction's id path, plus the longest timed wait in seconds.
     */
    private static Map<String, Object> stop(ScheduleEntry entry) {
        Map<String, Object> s = new LinkedHashMap<>();
        if (entry.instruction instanceof DestinationInstruction destination) {
            s.put("station", destination.getFilter());
        } else {
            s.put("do", entry.instruction.getId().m_135815_());
        }
        // -1 marks that there is no timed condition, and then wait is left out. Conditions in
        // every group are compared and the largest wins; groups holding 100 and 300 ticks give 15.
        int wait = -1;
        for (List<ScheduleWaitCondition> all : entry.conditions) {
            for (ScheduleWaitCondition c : all) {
                if (c instanceof TimedWaitCondition timed)
                    wait = Math.max(wait, timed.totalWaitTicks() / 20);
            }
        }
        if (wait >= 0)
            s.put("wait", wait);
        return s;
    }

    // ── Tracks ───────────────────────────────────────────────────────────

    private static Map<String, Object> tracks() {
        List<Object> lines = new ArrayList<>();
        List<Object> where = new ArrayList<>();

        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            lines.addAll(lines(graph));

            for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
                BlockPos pos = station.getBlockEntityPos();
                // Stations with no block position, or outside the dimension the track lines use,
                // are skipped, so dots and lines share one dimension.
                if (pos == null || !Level.f_46428_.equals(station.getBlockEntityDimension()))
                    continue;
                Map<String, Object> dot = new LinkedHashMap<>();
                dot.put("name", station.name);
                dot.put("x", pos.m_123341_());
                dot.put("y", pos.m_123342_());
                dot.put("z", pos.m_123343_());
                // line ties the dot to its network's id; the polylines themselves carry no id.
                dot.put("line", graph.id.toString());
                where.add(dot);
            }
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("lines", lines);
        body.put("stations", where);
        return body;
    }

    /**
     * Walks a network into polylines, built from the graph's connections.
     */
    private static List<double[][]> lines(TrackGraph graph) {
        // Overworld nodes only, joined by edges that stay in one dimension.
        Map<TrackNode, Map<TrackNode, TrackEdge>> adjacency = new HashMap<>();
        // A node is kept only if the graph can locate it and its location is in that dimension.
        Set<TrackNode> localNodes = new HashSet<>();
        graph.getNodes().forEach(location -> {
            TrackNode node = graph.locateNode(location);
            if (node == null || !Level.f_46428_.equals(location.getDimension()))
                return;
            localNodes.add(node);
        });

        for (TrackNode node : localNodes) {
            Map<TrackNode, TrackEdge> neighbours = new HashMap<>();
            graph.getConnectionsFrom(node).forEach((other, edge) -> {
                // Edges to dropped nodes or across dimensions are left out, so every neighbour
                // recorded here is itself a key of adjacency.
                if (localNodes.contains(other) && !edge.isInterDimensional())
                    neighbours.put(other, edge);
            });
            adjacency.put(node, neighbours);
        }

        // Keys of undirected edges already drawn; see key.
        Set<Long> used = new HashSet<>();
        List<double[][]> out = new ArrayList<>();

        // Walk from the ends, not the corners. Otherwise every corner of an
        // oval or a loop becomes its own two-point line. Endless loops, which
        // have no ends, are picked up on the second pass.
        for (boolean includeEndless : new boolean[] { false, true }) {
            for (TrackNode start : localNodes) {
                // Pass one starts only at nodes that do not have exactly two neighbours: ends,
                // switches and lone nodes, and lone nodes yield no line. Pass two lets any node
                // start, which reaches only the edges still unused, namely rings where every node
                // has two neighbours.
                if (!includeEndless && adjacency.get(start).size() == 2)
                    continue;
                for (TrackNode step : adjacency.get(start).keySet()) {
                    if (used.contains(key(start, step)))
                        continue;

                    // Each walk marks every edge it draws, so the far end of the same run finds
                    // those edges used and does not draw the run again.
                    out.add(walk(graph, adjacency, used, start, step));
                }
            }
        }
        return out;
    }

    private static double[][] walk(
            TrackGraph graph,
            Map<TrackNode, Map<TrackNode, TrackEdge>> adjacency,
            Set<Long> used,
            TrackNode start,
            TrackNode step) {
        List<double[]> line = new ArrayList<>();
        Vec3 origin = start.getLocation().getLocation();
        line.add(new double[] { round(origin.f_82479_), round(origin.f_82480_), round(origin.f_82481_) });

        TrackNode from = start;
        TrackNode to = step;

        // used.add returns false for an edge already drawn, which ends a ring where it began.
        // Walking A, B, C and back to A, the next step from A to B is already used, so the walk
        // stops.
        while (to != null && used.add(key(from, to))) {
            TrackEdge edge = adjacency.get(from).get(to);

            // A straight edge adds only its far end. A turn of length 20 gives ceil(20 / 8) = 3
            // samples at 1/3, 2/3 and 1, and a short turn still gets at least 2.
            int samples = edge.isTurn()
                    ? Math.max(2, (int) Math.ceil(edge.getLength() / CURVE_STEP))
                    : 1;
            for (int i = 1; i <= samples; i++) {
                Vec3 point = edge.getPosition(graph, (double) i / samples);
                line.add(new double[] { round(point.f_82479_), round(point.f_82480_), round(point.f_82481_) });
            }

            // Only continue through joins, never through a terminus or a switch.
            TrackNode following = null;
            Collection<TrackNode> onward = adjacency.get(to).keySet();
            // The walk continues only through a node with exactly two neighbours, taking the one
            // it did not come from. At a terminus or switch, following stays null and the line
            // ends there.
            if (onward.size() == 2) {
                for (TrackNode next : onward)
                    if (next != from)
                        following = next;
            }

            from = to;
            to = following;
        }
        return line.toArray(new double[0][]);
    }

    private static long key(TrackNode a, TrackNode b) {
        long low = Math.min(a.getNetId(), b.getNetId());
        long high = Math.max(a.getNetId(), b.getNetId());
        // The key does not depend on order: nodes 3 and 5 give (5 << 32) | 3 either way round, so
        // an edge counts as used in both directions.
        return (high << 32) | low;
    }

    /** One decimal place keeps the JSON small. */
    private static double round(double v) {
        // 12.34 becomes 123.4, rounds to 123, and returns 12.3.
        return Math.round(v * 10.0) / 10.0;
    }
}
