/* Stand-in for Create's ScheduleEntry: one instruction of a schedule and the groups of conditions that end its wait. */
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class ScheduleEntry {
    public List<List<ScheduleWaitCondition>> conditions = new ArrayList<>();
    public ScheduleInstruction instruction;

    /** Reads an entry that write made; null when its instruction or a condition is of a kind not known here. */
    public static ScheduleEntry fromTag(CompoundTag tag) {
        ScheduleEntry entry = new ScheduleEntry();
        // Only destination instructions and delay conditions are known in this stub. An entry
        // using any other kind Create defines therefore reads as null here, unlike Create, which
        // knows those kinds.
        entry.instruction = Schedule.make(Schedule.INSTRUCTION_TYPES, tag.m_128469_("Instruction"));
        if (entry.instruction == null)
            return null;
        ListTag groups = tag.m_128437_("Conditions", 10);
        for (int i = 0; i < groups.size(); i++) {
            List<ScheduleWaitCondition> group = new ArrayList<>();
            ListTag all = groups.m_128728_(i).m_128437_("Group", 10);
            for (int j = 0; j < all.size(); j++) {
                ScheduleWaitCondition condition = Schedule.make(Schedule.CONDITION_TYPES, all.m_128728_(j));
                if (condition == null)
                    return null;
                group.add(condition);
            }
            entry.conditions.add(group);
        }
        return entry;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Instruction", instruction.write());
        ListTag groups = new ListTag();
        for (List<ScheduleWaitCondition> group : conditions) {
            ListTag all = new ListTag();
            for (ScheduleWaitCondition condition : group)
                all.add(condition.write());
            CompoundTag g = new CompoundTag();
            g.m_128365_("Group", all);
            groups.add(g);
        }
        tag.m_128365_("Conditions", groups);
        return tag;
    }
}
