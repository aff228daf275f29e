/*
 * Stand-in for Create's Train: its carriages on a track graph, its schedule runtime and navigation,
 * speed in blocks a tick, and whether it is derailed. Which ends have a conductor seated is plain
 * state here (Create works it out from the seats).
 */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public class Train {
    public boolean backwardConductor;
    public List<Carriage> carriages;
    private GlobalStation currentStation;
    public boolean derailed;
    public boolean forwardConductor;
    public TrackGraph graph;
    public UUID id;
    public boolean invalid;
    public Component name;
    public Navigation navigation;
    public ScheduleRuntime runtime;
    public double speed;

    public Train(UUID id, Component name, TrackGraph graph, List<Carriage> carriages) {
        this.id = id;
        this.name = name;
        this.graph = graph;
        this.carriages = new ArrayList<>(carriages);
        this.runtime = new ScheduleRuntime(this);
        this.navigation = new Navigation(this);
        // Both ends count as having a conductor from the start, whatever the seats hold, and stay
        // so until these fields are set; Create derives the two flags from seated conductors
        // instead.
        this.forwardConductor = true;
        this.backwardConductor = true;
        for (Carriage carriage : carriages)
            carriage.train = this;
    }

    /** Players riding any of the carriages. */
    public int countPlayerPassengers() {
        int n = 0;
        for (Carriage carriage : carriages)
            n += carriage.countPlayerPassengers();
        return n;
    }

    public GlobalStation getCurrentStation() {
        return currentStation;
    }

    public boolean hasBackwardConductor() {
        return backwardConductor;
    }

    public boolean hasForwardConductor() {
        return forwardConductor;
    }

    public void leaveStation() {
        currentStation = null;
    }

    public void setCurrentStation(GlobalStation station) {
        currentStation = station;
    }

    public CompoundTag write(DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Name", name.getString());
        if (graph != null)
            tag.m_128362_("Graph", graph.id);
        tag.m_128379_("Derailed", derailed);
        tag.m_128379_("Invalid", invalid);
        tag.m_128347_("Speed", speed);
        tag.m_128379_("ForwardConductor", forwardConductor);
        tag.m_128379_("BackwardConductor", backwardConductor);
        if (currentStation != null)
            tag.m_128362_("Station", currentStation.id);
        if (navigation.destination != null) {
            tag.m_128362_("Destination", navigation.destination.id);
            tag.m_128347_("DistanceToDestination", navigation.distanceToDestination);
        }
        ListTag list = new ListTag();
        for (Carriage carriage : carriages)
            list.add(carriage.write(dimensions));
        tag.m_128365_("Carriages", list);
        tag.m_128365_("Runtime", runtime.write());
        return tag;
    }
}
