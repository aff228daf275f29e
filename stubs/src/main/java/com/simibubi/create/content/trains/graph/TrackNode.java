/* Stand-in for Create's TrackNode: a junction or end of track, with its network-wide number and place. */
package com.simibubi.create.content.trains.graph;

public class TrackNode {
    private final TrackNodeLocation location;
    private final int netId;

    public TrackNode(TrackNodeLocation location, int netId) {
        this.location = location;
        this.netId = netId;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public int getNetId() {
        return netId;
    }
}
