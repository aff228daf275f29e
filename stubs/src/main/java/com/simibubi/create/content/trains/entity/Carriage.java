/*
 * Stand-in for Create's Carriage: one car of a train, on one or two bogeys, with its cargo storage
 * and the entity that carries its contraption in the world (null while unloaded).
 */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;
import com.simibubi.create.content.trains.graph.DimensionPalette;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Carriage {
    public Couple<CarriageBogey> bogeys;
    private CarriageContraptionEntity entity;
    public TrainCargoManager storage;
    public Train train;

    public Carriage(CarriageBogey bogey1, CarriageBogey bogey2) {
        this.bogeys = Couple.create(bogey1, bogey2);
        this.storage = new TrainCargoManager();
    }

    public CarriageContraptionEntity anyAvailableEntity() {
        return entity;
    }

    int countPlayerPassengers() {
        int n = 0;
        if (entity != null)
            for (Entity rider : entity.m_20197_())
                if (rider instanceof ServerPlayer)
                    n++;
        return n;
    }

    /** The carriage's entity in a dimension, while it is there. */
    public DimensionalCarriageEntity getDimensionalIfPresent(ResourceKey<Level> dimension) {
        return entity == null || !entity.m_9236_().m_46472_().equals(dimension) ? null
                : new DimensionalCarriageEntity(entity.m_20182_());
    }

    public TravellingPoint getLeadingPoint() {
        return leadingBogey().leading();
    }

    public TravellingPoint getTrailingPoint() {
        return trailingBogey().trailing();
    }

    public CarriageBogey leadingBogey() {
        return bogeys.getFirst();
    }

    /** Gives the carriage its entity in the world. */
    public void setEntity(CarriageContraptionEntity entity) {
        this.entity = entity;
        entity.carriage = this;
    }

    /** The second bogey, or the only one. */
    public CarriageBogey trailingBogey() {
        return bogeys.getSecond() == null ? bogeys.getFirst() : bogeys.getSecond();
    }

    /** The carriage as saved: its wheels, and under Entity its contraption (blocks and cargo) with the riders under Passengers. */
    public CompoundTag write(DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        ListTag points = new ListTag();
        for (CarriageBogey bogey : List.of(leadingBogey(), trailingBogey()))
            for (TravellingPoint point : List.of(bogey.leading(), bogey.trailing())) {
                CompoundTag p = new CompoundTag();
                if (point.node1 != null) {
                    p.m_128405_("Node1", point.node1.getNetId());
                    p.m_128405_("Node2", point.node2.getNetId());
                }
                p.m_128347_("Position", point.position);
                points.add(p);
            }
        tag.m_128365_("Points", points);
        CompoundTag passengers = new CompoundTag();
        if (entity != null) {
            CompoundTag e = new CompoundTag();
            e.m_128405_("Dimension", dimensions.encode(entity.m_9236_().m_46472_()));
            e.m_128365_("Contraption", entity.getContraption().writeNBT());
            tag.m_128365_("Entity", e);
            ListTag riders = new ListTag();
            for (Entity rider : entity.m_20197_())
                riders.add(StringTag.m_129297_(rider.m_20148_().toString()));
            passengers.m_128365_("Riders", riders);
        }
        tag.m_128365_("Passengers", passengers);
        return tag;
    }

    /** Where a carriage's entity is in one dimension. */
    public static class DimensionalCarriageEntity {
        public Vec3 positionAnchor;

        public DimensionalCarriageEntity(Vec3 positionAnchor) {
            this.positionAnchor = positionAnchor;
        }
    }
}
