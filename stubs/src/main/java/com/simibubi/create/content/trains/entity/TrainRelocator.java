/*
 * Stand-in for Create's TrainRelocator: puts a (derailed) train back on track at a block, facing the
 * way given. It looks for the piece of track of any graph that passes within reach of the block's
 * centre in that dimension and picks the direction of it that faces the heading. A simulated
 * relocation changes nothing and says only whether there is such track.
 */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.track.BezierTrackPointLocation;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrainRelocator {
    /** How far from the block's centre, in blocks, the track may pass. */
    static final double REACH = 1.5;
    /** Distance along the edge of its point nearest the target, or -1 when none is within REACH. */
    private static double nearest(TrackGraph graph, TrackEdge edge, Vec3 target) {
        int steps = Math.max(1, (int) Math.ceil(edge.getLength() * 2));
        for (int i = 0; i <= steps; i++)
            if (edge.getPosition(graph, i / (double) steps).m_82554_(target) <= REACH)
                return edge.getLength() * i / steps;
        return -1;
    }

    private static void place(Train train, TrackGraph graph, TrackEdge edge, double along) {
        train.graph = graph;
        train.derailed = false;
        train.leaveStation();
        train.navigation.cancelNavigation();
        for (Carriage carriage : train.carriages)
            for (CarriageBogey bogey : List.of(carriage.leadingBogey(), carriage.trailingBogey())) {
                bogey.leading().place(edge, along);
                bogey.trailing().place(edge, along);
            }
    }

    public static boolean relocate(Train train, Level level, BlockPos pos, BezierTrackPointLocation bezier,
                                   boolean bezierDirection, Vec3 lookAngle, boolean simulate) {
        Vec3 target = Vec3.m_82512_(pos);
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (var location : graph.getNodes()) {
                if (!level.m_46472_().equals(location.getDimension()))
                    continue;
                TrackNode node = graph.locateNode(location);
                for (Map.Entry<TrackNode, TrackEdge> e : graph.getConnectionsFrom(node).entrySet()) {
                    TrackEdge edge = e.getValue();
                    if (edge.startDirection().m_82526_(lookAngle) <= 0)
                        continue;
                    double along = nearest(graph, edge, target);
                    if (along < 0)
                        continue;
                    if (!simulate)
                        place(train, graph, edge, along);
                    return true;
                }
            }
        return false;
    }
}
