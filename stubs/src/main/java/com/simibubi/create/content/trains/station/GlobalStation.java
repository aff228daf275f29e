/*
 * Stand-in for Create's GlobalStation: a named station on one track edge, a given distance from the
 * edge's first node. It faces one way: trains stop there when they run from the first node towards
 * the second.
 */
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class GlobalStation {
    public boolean assembling;
    private ResourceKey<Level> blockEntityDimension;
    private BlockPos blockEntityPos;
    public Couple<TrackNodeLocation> edgeLocation;
    public UUID id;
    public String name;
    /** Distance from edgeLocation's first node. */
    public double position;

    public GlobalStation(UUID id, String name, Couple<TrackNodeLocation> edgeLocation, double position,
                         BlockPos blockEntityPos, ResourceKey<Level> blockEntityDimension) {
        this.id = id;
        this.name = name;
        this.edgeLocation = edgeLocation;
        this.position = position;
        this.blockEntityPos = blockEntityPos;
        this.blockEntityDimension = blockEntityDimension;
    }

    public boolean canApproachFrom(TrackNode side) {
        return side.getLocation().equals(edgeLocation.getFirst());
    }

    public ResourceKey<Level> getBlockEntityDimension() {
        return blockEntityDimension;
    }

    public BlockPos getBlockEntityPos() {
        return blockEntityPos;
    }

    /** Distance of the station from the start of the given edge, which runs either way along the station's track. */
    public double getLocationOn(TrackEdge edge) {
        return edge.node1.getLocation().equals(edgeLocation.getFirst()) ? position : edge.getLength() - position;
    }
}
