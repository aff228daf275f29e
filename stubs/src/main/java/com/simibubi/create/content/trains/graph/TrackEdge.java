/*
 * Stand-in for Create's TrackEdge: one direction of a piece of track between two nodes, straight or
 * along a Bezier curve. A train may go on from this edge only into an edge that bends less than a
 * right angle from the way it arrives.
 */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public TrackNode node1;
    public TrackNode node2;
    /** The curve this edge follows, oriented from node1; null for straight track. */
    public BezierConnection turn;
    private boolean interDimensional;

    public TrackEdge(TrackNode node1, TrackNode node2, BezierConnection turn) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
        this.interDimensional = node1.getLocation().getDimension() != null
                && !node1.getLocation().getDimension().equals(node2.getLocation().getDimension());
    }

    public boolean canTravelTo(TrackEdge other) {
        return endDirection().m_82526_(other.startDirection()) > 0;
    }

    /** The way a train faces as it leaves this edge at node2. */
    public Vec3 endDirection() {
        return turn == null ? straight() : turn.axes.getSecond().m_82490_(-1).m_82541_();
    }

    public double getLength() {
        return turn == null ? node1.getLocation().getLocation().m_82554_(node2.getLocation().getLocation()) : turn.getLength();
    }

    /** The point a fraction t (0 to 1) of the way from node1 to node2. */
    public Vec3 getPosition(TrackGraph graph, double t) {
        if (turn != null)
            return turn.getPosition(t);
        Vec3 a = node1.getLocation().getLocation();
        return a.m_82549_(node2.getLocation().getLocation().m_82546_(a).m_82490_(t));
    }

    public boolean isInterDimensional() {
        return interDimensional;
    }

    public boolean isTurn() {
        return turn != null;
    }

    /** The way a train faces as it enters this edge at node1. */
    public Vec3 startDirection() {
        return turn == null ? straight() : turn.axes.getFirst().m_82541_();
    }

    private Vec3 straight() {
        return node2.getLocation().getLocation().m_82546_(node1.getLocation().getLocation()).m_82541_();
    }
}
