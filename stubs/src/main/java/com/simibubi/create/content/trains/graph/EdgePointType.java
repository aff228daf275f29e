/* Stand-in for Create's EdgePointType: the kind of point that sits on a track edge (only stations here). */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.station.GlobalStation;

public final class EdgePointType<T> {
    public static final EdgePointType<GlobalStation> STATION = new EdgePointType<>("create:station");

    private final String id;

    private EdgePointType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
