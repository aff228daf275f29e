/*
 * Stand-in for Create's GlobalRailwayManager: every track network and every train of the server,
 * run once a tick. In Create players lay track and assemble trains; here layout() builds networks
 * and trains from a plain JSON description (the Create stand-in reads one from
 * create-railway.json in the game folder when the server starts, and tests hand it theirs):
 * <pre>
 * {"graphs": [{"id": uuid?, "nodes": [[x,y,z], ...], "track": [[node, node], ...],
 *              "stations": [{"id": uuid?, "name": "Hub", "track": [node, node], "at": blocks from the first node,
 *                            "block": [x,y,z]?}]}],
 *  "trains": [{"id": uuid?, "name": "Ada", "graph": index, "station": "Hub" | "track": [node, node], "at": blocks,
 *              "carriages": 1, "barrels": 0 (per carriage), "derailed": false, "conductors": "both|forward|backward|none"}]}
 * </pre>
 */
package com.simibubi.create.content.trains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    public Map<UUID, Train> trains = new LinkedHashMap<>();

    private static TrackEdge edge(TrackGraph graph, List<TrackNode> nodes, JsonArray pair) {
        return graph.getConnectionsFrom(nodes.get(pair.get(0).getAsInt())).get(nodes.get(pair.get(1).getAsInt()));
    }

    /** The network that has a node at that place, or null. */
    public TrackGraph getGraph(Level level, TrackNodeLocation vertex) {
        for (TrackGraph graph : trackNetworks.values())
            if (graph.locateNode(vertex) != null)
                return graph;
        return null;
    }

    private static UUID id(JsonObject o) {
        return o.has("id") ? UUID.fromString(o.get("id").getAsString()) : UUID.randomUUID();
    }

    /** Builds the networks and trains a layout describes (see the class comment) in a level. */
    public void layout(ServerLevel level, JsonObject layout) {
        // Create has no such method; its networks and trains come from placed track and assembled
        // trains. Here a missing graphs or nodes array, a bad node index, a station on a track
        // pair that isn't joined, or an unknown station name ends in an unchecked exception,
        // possibly after earlier graphs were already added.
        List<TrackGraph> graphs = new ArrayList<>();
        List<List<TrackNode>> nodesOf = new ArrayList<>();
        for (JsonElement g : layout.getAsJsonArray("graphs")) {
            JsonObject o = g.getAsJsonObject();
            TrackGraph graph = new TrackGraph(id(o));
            List<TrackNode> nodes = new ArrayList<>();
            for (JsonElement n : o.getAsJsonArray("nodes"))
                nodes.add(graph.addNode(new TrackNodeLocation(vec(n.getAsJsonArray())).in(level)));
            for (JsonElement t : o.getAsJsonArray("track"))
                graph.connect(nodes.get(t.getAsJsonArray().get(0).getAsInt()), nodes.get(t.getAsJsonArray().get(1).getAsInt()), null);
            if (o.has("stations"))
                for (JsonElement s : o.getAsJsonArray("stations")) {
                    JsonObject st = s.getAsJsonObject();
                    TrackEdge edge = edge(graph, nodes, st.getAsJsonArray("track"));
                    JsonArray block = st.has("block") ? st.getAsJsonArray("block") : null;
                    GlobalStation station = new GlobalStation(id(st), st.get("name").getAsString(),
                            Couple.create(edge.node1.getLocation(), edge.node2.getLocation()), st.get("at").getAsDouble(),
                            block == null ? null : new BlockPos(block.get(0).getAsInt(), block.get(1).getAsInt(), block.get(2).getAsInt()), level.m_46472_());
                    graph.addPoint(EdgePointType.STATION, station.id, station);
                }
            trackNetworks.put(graph.id, graph);
            graphs.add(graph);
            nodesOf.add(nodes);
        }
        if (!layout.has("trains"))
            return;
        for (JsonElement t : layout.getAsJsonArray("trains")) {
            JsonObject o = t.getAsJsonObject();
            int index = o.has("graph") ? o.get("graph").getAsInt() : 0;
            TrackGraph graph = graphs.get(index);
            GlobalStation at = null;
            TrackEdge edge;
            double position;
            if (o.has("station")) {
                at = graph.getPoints(EdgePointType.STATION).stream()
                        .filter(s -> s.name.equals(o.get("station").getAsString())).findFirst().orElseThrow();
                edge = graph.getConnectionsFrom(graph.locateNode(at.edgeLocation.getFirst()))
                        .get(graph.locateNode(at.edgeLocation.getSecond()));
                position = at.position;
            } else {
                edge = edge(graph, nodesOf.get(index), o.getAsJsonArray("track"));
                position = o.get("at").getAsDouble();
            }
            List<Carriage> carriages = new ArrayList<>();
            int count = o.has("carriages") ? o.get("carriages").getAsInt() : 1;
            int barrels = o.has("barrels") ? o.get("barrels").getAsInt() : 0;
            Vec3 place = new TravellingPoint(edge, position).getPosition(graph);
            for (int i = 0; i < count; i++) {
                // Both bogeys of every carriage, and every carriage itself, start at the same
                // point, whereas Create spaces bogeys and carriages along the track.
                Carriage carriage = new Carriage(new CarriageBogey(new TravellingPoint(edge, position),
                        new TravellingPoint(edge, position)), null);
                CarriageContraption contraption = new CarriageContraption();
                for (int b = 0; b < barrels; b++) {
                    // Each barrel stands one block up, in a row along z, and is mounted empty;
                    // Create mounts whatever containers the assembled carriage holds.
                    BlockPos pos = new BlockPos(0, 1, b);
                    var state = Blocks.f_50618_.m_49966_();
                    var barrel = new BarrelBlockEntity(pos, state);
                    contraption.getBlocks().put(pos, new StructureTemplate.StructureBlockInfo(pos, state, barrel.m_187480_()));
                    carriage.storage.addBlock(level, state, pos, pos, barrel);
                }
                carriage.storage.initialize();
                contraption.storage = carriage.storage;
                CarriageContraptionEntity entity = CarriageContraptionEntity.create(level, contraption);
                entity.m_6034_(place.f_82479_, place.f_82480_, place.f_82481_);
                level.m_7967_(entity);
                carriage.setEntity(entity);
                carriages.add(carriage);
            }
            Train train = new Train(id(o), Component.m_237113_(o.get("name").getAsString()), graph, carriages);
            String conductors = o.has("conductors") ? o.get("conductors").getAsString() : "both";
            train.forwardConductor = conductors.equals("both") || conductors.equals("forward");
            train.backwardConductor = conductors.equals("both") || conductors.equals("backward");
            train.setCurrentStation(at);
            if (o.has("derailed") && o.get("derailed").getAsBoolean()) {
                train.derailed = true;
                train.graph = null;
                train.setCurrentStation(null);
            }
            trains.put(train.id, train);
        }
    }

    /** One tick of the railway: every train runs along its route. */
    public void tick() {
        // Create's tick takes the level and also handles signals, collisions and client sync; this
        // one only ticks each train's navigation, in insertion order.
        for (Train train : trains.values())
            train.navigation.tick();
    }

    private static Vec3 vec(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
}
