/*
 * Stand-in for Create's Navigation: finds routes over the train's track graph and runs the train
 * along one. findPathTo searches forward from the train's head; while the train's schedule is
 * paused and it has a conductor at the back, it also searches tail first, and such a route has a
 * negative distance. A started route is run down at TOP_SPEED blocks a tick; on arrival the train
 * stands at the station.
 */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

public class Navigation {
    public static final double TOP_SPEED = 1.0;

    public GlobalStation destination;
    private boolean destinationBehindTrain;
    public double distanceToDestination;
    public Train train;
    /** The signal the train is held at, if any. */
    public UUID waitingForSignal;

    public Navigation(Train train) {
        this.train = train;
    }

    public void cancelNavigation() {
        destination = null;
        distanceToDestination = 0;
        train.speed = 0;
    }

    /** The shortest route to the station within maxCost blocks, or null. */
    public DiscoveredPath findPathTo(GlobalStation station, double maxCost) {
        TrackGraph graph = train.graph;
        if (graph == null || train.carriages.isEmpty() || train.derailed)
            return null;
        TrackEdge goal = goal(graph, station);
        if (goal == null)
            return null;
        TravellingPoint head = train.carriages.get(0).getLeadingPoint();
        Double forward = search(graph, head.edge, head.position, goal, station.position, maxCost);
        Double backward = null;
        if (train.runtime.paused && train.hasBackwardConductor()) {
            TravellingPoint tail = train.carriages.get(train.carriages.size() - 1).getTrailingPoint();
            TrackEdge reverse = graph.getConnectionsFrom(tail.node2).get(tail.node1);
            if (reverse != null)
                backward = search(graph, reverse, reverse.getLength() - tail.position, goal, station.position, maxCost);
        }
        if (forward == null && backward == null)
            return null;
        if (backward == null || forward != null && forward <= backward)
            return new DiscoveredPath(forward, station);
        return new DiscoveredPath(-backward, station);
    }

    /** The station's edge in the direction trains stop there. */
    private static TrackEdge goal(TrackGraph graph, GlobalStation station) {
        TrackNode first = graph.locateNode(station.edgeLocation.getFirst());
        TrackNode second = graph.locateNode(station.edgeLocation.getSecond());
        return first == null || second == null ? null : graph.getConnectionsFrom(first).get(second);
    }

    /** Dijkstra over directed edges from a point (edge and offset along it) to a point on the goal edge. */
    private static Double search(TrackGraph graph, TrackEdge start, double offset, TrackEdge goal, double at, double maxCost) {
        if (start == goal && at > offset)
            return at - offset;
        record Step(double cost, TrackEdge edge, boolean arrived) {}
        PriorityQueue<Step> fringe = new PriorityQueue<>(Comparator.comparingDouble(Step::cost));
        Set<TrackEdge> seen = new HashSet<>();
        fringe.add(new Step(start.getLength() - offset, start, false));
        seen.add(start);
        while (!fringe.isEmpty()) {
            Step step = fringe.poll();
            if (step.cost > maxCost)
                return null;
            if (step.arrived)
                return step.cost;
            TrackEdge from = step.edge;
            for (TrackEdge next : graph.getConnectionsFrom(from.node2).values()) {
                if (next.node2 == from.node1 || !from.canTravelTo(next) || !seen.add(next))
                    continue;
                if (next == goal)
                    fringe.add(new Step(step.cost + at, next, true));
                fringe.add(new Step(step.cost + next.getLength(), next, false));
            }
        }
        return null;
    }

    /** Sets the train off along a found route; returns its length. */
    public double startNavigation(DiscoveredPath path) {
        destination = path.destination;
        destinationBehindTrain = path.distance < 0;
        distanceToDestination = Math.abs(path.distance);
        train.speed = destinationBehindTrain ? -TOP_SPEED : TOP_SPEED;
        return distanceToDestination;
    }

    /** One tick of running: the train closes on its destination and stands at it once there. */
    public void tick() {
        if (destination == null)
            return;
        TrackEdge goal = train.graph == null || train.derailed ? null : goal(train.graph, destination);
        if (goal == null) {
            cancelNavigation();
            return;
        }
        distanceToDestination -= TOP_SPEED;
        if (distanceToDestination > 0)
            return;
        for (Carriage carriage : train.carriages)
            for (CarriageBogey bogey : java.util.List.of(carriage.leadingBogey(), carriage.trailingBogey())) {
                bogey.leading().place(goal, destination.position);
                bogey.trailing().place(goal, destination.position);
            }
        train.setCurrentStation(destination);
        cancelNavigation();
    }
}
