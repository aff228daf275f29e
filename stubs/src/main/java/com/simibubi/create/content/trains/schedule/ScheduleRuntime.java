/*
 * Stand-in for Create's ScheduleRuntime: a train's schedule and where the train is in it. It holds
 * the state the project reads and changes; it does not drive the train through the stops itself.
 * The schedule field is public here (Create keeps it to its own package) because the project
 * assigns it directly.
 */
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.display.GlobalTrainDisplayData.TrainDeparturePrediction;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.condition.TimedWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class ScheduleRuntime {
    public boolean completed;
    public int currentEntry;
    public boolean displayLinkUpdateRequested;
    public boolean isAutoSchedule;
    public boolean paused;
    public Schedule schedule;
    public State state = State.PRE_TRANSIT;
    private final Train train;

    public ScheduleRuntime(Train train) {
        this.train = train;
    }

    public void discardSchedule() {
        schedule = null;
        currentEntry = 0;
        completed = false;
        isAutoSchedule = false;
        state = State.PRE_TRANSIT;
        displayLinkUpdateRequested = true;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /** Puts a new schedule in place from its first entry, running. */
    public void setSchedule(Schedule schedule, boolean auto) {
        discardSchedule();
        this.schedule = schedule;
        isAutoSchedule = auto;
        paused = false;
    }

    /**
     * The coming stations from the current entry on, each with the ticks of waiting before it, or
     * -1 while the train is held or has no conductor.
     */
    public List<TrainDeparturePrediction> submitPredictions() {
        List<TrainDeparturePrediction> out = new ArrayList<>();
        if (schedule == null || completed)
            return out;
        boolean running = !paused && (train.hasForwardConductor() || train.hasBackwardConductor());
        int ticks = 0;
        int size = schedule.entries.size();
        for (int i = 0; i < size; i++) {
            int index = currentEntry + i;
            if (index >= size && !schedule.cyclic)
                break;
            ScheduleEntry entry = schedule.entries.get(index % size);
            if (entry.instruction instanceof DestinationInstruction destination)
                out.add(new TrainDeparturePrediction(train, running ? ticks : -1, destination.getFilter()));
            int wait = 0;
            for (List<ScheduleWaitCondition> group : entry.conditions)
                for (ScheduleWaitCondition condition : group)
                    if (condition instanceof TimedWaitCondition timed)
                        wait = Math.max(wait, timed.totalWaitTicks());
            ticks += wait;
        }
        return out;
    }

    /** The train was moved by other means: its current entry starts over. */
    public void transitInterrupted() {
        state = State.PRE_TRANSIT;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Paused", paused);
        tag.m_128379_("Completed", completed);
        tag.m_128379_("AutoSchedule", isAutoSchedule);
        tag.m_128405_("CurrentEntry", currentEntry);
        tag.m_128405_("State", state.ordinal());
        if (schedule != null)
            tag.m_128365_("Schedule", schedule.write());
        return tag;
    }

    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }
}
