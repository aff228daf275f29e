/*
 * Stand-in for Create's BezierConnection: a curved piece of track between two track blocks, a cubic
 * Bezier from the first start point to the second, each end leaving along its axis. secondary() is
 * the same curve as seen from the other block.
 */
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BezierConnection {
    public Couple<Vec3> axes;
    public Couple<BlockPos> bePositions;
    public boolean hasGirder;
    public Couple<Vec3> normals;
    public boolean primary;
    public Couple<Vec3> starts;
    private final TrackMaterial trackMaterial;

    public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes, Couple<Vec3> normals,
                            boolean primary, boolean girder, TrackMaterial material) {
        this.bePositions = positions;
        this.starts = starts;
        this.axes = axes;
        this.normals = normals;
        this.primary = primary;
        this.hasGirder = girder;
        this.trackMaterial = material;
    }

    /** The block at the far end, under which the near block keeps this curve. */
    public BlockPos getKey() {
        return bePositions.getSecond();
    }

    public double getLength() {
        double length = 0;
        Vec3 last = starts.getFirst();
        for (int i = 1; i <= 16; i++) {
            Vec3 next = getPosition(i / 16.0);
            length += last.m_82554_(next);
            last = next;
        }
        return length;
    }

    public TrackMaterial getMaterial() {
        return trackMaterial;
    }

    /** The point a fraction t (0 to 1) along the curve from the first start point. */
    public Vec3 getPosition(double t) {
        Vec3 a = starts.getFirst(), d = starts.getSecond();
        double handle = a.m_82554_(d) / 3;
        Vec3 b = a.m_82549_(axes.getFirst().m_82541_().m_82490_(handle));
        Vec3 c = d.m_82549_(axes.getSecond().m_82541_().m_82490_(handle));
        double u = 1 - t;
        return a.m_82490_(u * u * u).m_82549_(b.m_82490_(3 * u * u * t)).m_82549_(c.m_82490_(3 * u * t * t))
                .m_82549_(d.m_82490_(t * t * t));
    }

    public BezierConnection secondary() {
        return new BezierConnection(bePositions.swap(), starts.swap(), axes.swap(), normals.swap(), !primary, hasGirder,
                trackMaterial);
    }
}
