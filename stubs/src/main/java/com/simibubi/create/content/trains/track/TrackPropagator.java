/*
 * Stand-in for Create's TrackPropagator: keeps the track networks in step with the track blocks.
 * When a rail gains curves, each curve becomes an edge between nodes at its two start points
 * (joining two networks into one, or making a new one); when a rail loses a curve, that edge is
 * taken up.
 */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TrackPropagator {
    /**
     * Only curves kept in the rail's block entity become edges here; Create also links straight
     * track, which this stub ignores.
     */
    public static void onRailAdded(Level level, BlockPos pos, BlockState state) {
        if (!(level.m_7702_(pos) instanceof TrackBlockEntity rail))
            return;
        for (BezierConnection curve : rail.getConnections().values()) {
            TrackNodeLocation a = new TrackNodeLocation(curve.starts.getFirst()).in(level);
            TrackNodeLocation b = new TrackNodeLocation(curve.starts.getSecond()).in(level);
            TrackGraph first = Create.RAILWAYS.getGraph(level, a), second = Create.RAILWAYS.getGraph(level, b);
            TrackGraph graph = first != null ? first : second;
            if (graph == null) {
                graph = new TrackGraph(UUID.randomUUID());
                Create.RAILWAYS.trackNetworks.put(graph.id, graph);
            }
            if (first != null && second != null && first != second) {
                first.absorb(second);
                Create.RAILWAYS.trackNetworks.remove(second.id);
                for (Train train : Create.RAILWAYS.trains.values())
                    if (train.graph == second)
                        train.graph = first;
            }
            TrackNode from = graph.addNode(a), to = graph.addNode(b);
            if (!graph.getConnectionsFrom(from).containsKey(to))
                graph.connect(from, to, curve);
        }
    }

    /**
     * Only edges are taken up here: their nodes stay, and a network left in two pieces is not
     * split, unlike in Create.
     */
    public static void onRailRemoved(Level level, BlockPos pos, BlockState state) {
        Map<BlockPos, BezierConnection> kept = level.m_7702_(pos) instanceof TrackBlockEntity rail ? rail.getConnections() : Map.of();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            List<TrackEdge> gone = new ArrayList<>();
            for (TrackNodeLocation location : graph.getNodes())
                for (TrackEdge edge : graph.getConnectionsFrom(graph.locateNode(location)).values())
                    if (edge.turn != null && edge.turn.bePositions.getFirst().equals(pos) && !kept.containsKey(edge.turn.getKey()))
                        gone.add(edge);
            for (TrackEdge edge : gone)
                graph.disconnect(edge.node1, edge.node2);
        }
    }
}
