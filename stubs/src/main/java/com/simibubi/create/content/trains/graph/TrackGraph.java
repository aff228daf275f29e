/*
 * Stand-in for Create's TrackGraph: one connected railway network, holding its nodes, the edges
 * between them (one per direction) and the points placed on edges, such as stations. The add,
 * connect and disconnect members are how the stand-in builds a network (TrackPropagator and the
 * railway manager's layout use them).
 */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrackGraph {
    private static int netIds;

    public final UUID id;
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new HashMap<>();
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<EdgePointType<?>, Map<UUID, Object>> points = new HashMap<>();

    public TrackGraph(UUID id) {
        this.id = id;
    }

    /** Moves every node, edge and point of another network into this one (two networks joined by new track). */
    public void absorb(TrackGraph other) {
        nodes.putAll(other.nodes);
        other.connections.forEach((node, edges) -> getConnectionsFrom(node).putAll(edges));
        other.points.forEach((type, all) -> points.computeIfAbsent(type, t -> new LinkedHashMap<>()).putAll(all));
    }

    /** The node at a place, made if there is none yet. */
    public TrackNode addNode(TrackNodeLocation location) {
        return nodes.computeIfAbsent(location, l -> new TrackNode(l, ++netIds));
    }

    public <T> void addPoint(EdgePointType<T> type, UUID id, T point) {
        points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, point);
    }

    /** Lays track both ways between two nodes, along a curve (given from a) or straight when turn is null. */
    public void connect(TrackNode a, TrackNode b, BezierConnection turn) {
        connections.computeIfAbsent(a, n -> new HashMap<>()).put(b, new TrackEdge(a, b, turn));
        connections.computeIfAbsent(b, n -> new HashMap<>()).put(a, new TrackEdge(b, a, turn == null ? null : turn.secondary()));
    }

    /** Takes up the track between two nodes, both ways. */
    public void disconnect(TrackNode a, TrackNode b) {
        getConnectionsFrom(a).remove(b);
        getConnectionsFrom(b).remove(a);
    }

    /** Changes whenever nodes, edges or stations change, so a controller can tell an edited network. */
    public int getChecksum() {
        int sum = nodes.keySet().hashCode();
        for (Map.Entry<TrackNode, Map<TrackNode, TrackEdge>> e : connections.entrySet())
            for (TrackNode other : e.getValue().keySet())
                sum += 31 * e.getKey().getNetId() + other.getNetId();
        for (Map<UUID, Object> all : points.values())
            sum = sum * 31 + all.keySet().hashCode();
        return sum;
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return connections.computeIfAbsent(node, n -> new HashMap<>());
    }

    public Set<TrackNodeLocation> getNodes() {
        return nodes.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T getPoint(EdgePointType<T> type, UUID id) {
        return (T) points.getOrDefault(type, Map.of()).get(id);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> getPoints(EdgePointType<T> type) {
        return new ArrayList<>((Collection<T>) points.getOrDefault(type, Map.of()).values());
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }
}
