/* Stand-in for Create's TravellingPoint: a wheel's place on the track, an edge and the distance along it from node1 (forward runs towards node2). */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackEdge edge;
    public TrackNode node1;
    public TrackNode node2;
    public double position;

    public TravellingPoint(TrackEdge edge, double position) {
        place(edge, position);
    }

    public Vec3 getPosition(TrackGraph graph) {
        double length = edge.getLength();
        return edge.getPosition(graph, length == 0 ? 0 : Math.max(0, Math.min(1, position / length)));
    }

    /** Sets the point down on an edge. */
    public void place(TrackEdge edge, double position) {
        this.edge = edge;
        this.node1 = edge.node1;
        this.node2 = edge.node2;
        this.position = position;
    }
}
