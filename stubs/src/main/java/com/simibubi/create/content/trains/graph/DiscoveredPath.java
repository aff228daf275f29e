/* Stand-in for Create's DiscoveredPath: the length of a found route (negative when the train runs tail first) and its station. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.station.GlobalStation;

public class DiscoveredPath {
    public GlobalStation destination;
    public double distance;

    public DiscoveredPath(double distance, GlobalStation destination) {
        this.distance = distance;
        this.destination = destination;
    }
}
