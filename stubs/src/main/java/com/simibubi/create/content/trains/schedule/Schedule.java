/*
 * Stand-in for Create's Schedule: the ordered entries a train works through, whether it starts over
 * after the last, and how far it had got. write and fromTag turn it into a tag and back; kinds of
 * instruction and condition are known by id.
 */
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.condition.ScheduledDelay;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class Schedule {
    public static final Map<String, Supplier<? extends ScheduleWaitCondition>> CONDITION_TYPES =
            Map.of("create:delay", ScheduledDelay::new);
    public static final Map<String, Supplier<? extends ScheduleInstruction>> INSTRUCTION_TYPES =
            Map.of("create:destination", DestinationInstruction::new);

    public boolean cyclic = true;
    public List<ScheduleEntry> entries = new ArrayList<>();
    public int savedProgress;

    /** Reads a schedule; entries of kinds not known here are left out. */
    public static Schedule fromTag(CompoundTag tag) {
        Schedule schedule = new Schedule();
        ListTag entries = tag.m_128437_("Entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            ScheduleEntry entry = ScheduleEntry.fromTag(entries.m_128728_(i));
            if (entry != null)
                schedule.entries.add(entry);
        }
        schedule.cyclic = tag.m_128471_("Cyclic");
        schedule.savedProgress = tag.m_128451_("Progress");
        return schedule;
    }

    static <T extends ScheduleDataEntry> T make(Map<String, Supplier<? extends T>> types, CompoundTag tag) {
        Supplier<? extends T> type = types.get(tag.m_128461_("Id"));
        if (type == null)
            return null;
        T made = type.get();
        made.read(tag);
        return made;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ScheduleEntry entry : entries)
            list.add(entry.write());
        tag.m_128365_("Entries", list);
        tag.m_128379_("Cyclic", cyclic);
        tag.m_128405_("Progress", savedProgress);
        return tag;
    }
}
