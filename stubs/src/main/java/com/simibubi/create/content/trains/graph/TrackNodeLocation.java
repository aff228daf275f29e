/* Stand-in for Create's TrackNodeLocation: a point of track in one dimension, kept in half blocks so equal places compare equal. */
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Create's TrackNodeLocation, which extends Vec3i, this stub keeps its doubled coordinates
 * in its own fields and is not a Vec3i.
 */
public class TrackNodeLocation {
    private ResourceKey<Level> dimension;
    private final int x;
    private final int y;
    private final int z;

    public TrackNodeLocation(Vec3 location) {
        this.x = (int) Math.round(location.f_82479_ * 2);
        this.y = (int) Math.round(location.f_82480_ * 2);
        this.z = (int) Math.round(location.f_82481_ * 2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation l && l.x == x && l.y == y && l.z == z && Objects.equals(l.dimension, dimension);
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public Vec3 getLocation() {
        return new Vec3(x / 2.0, y / 2.0, z / 2.0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, dimension);
    }

    public TrackNodeLocation in(Level level) {
        return in(level.m_46472_());
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    @Override
    public String toString() {
        return getLocation() + " in " + dimension;
    }
}
