/* Stand-in for Create's ScheduleDataEntry: a schedule instruction or wait condition, an id and its settings tag. */
package com.simibubi.create.content.trains.schedule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public abstract class ScheduleDataEntry {
    protected CompoundTag data = new CompoundTag();

    public CompoundTag getData() {
        return data;
    }

    public abstract ResourceLocation getId();

    /** Takes the settings from a tag that write made. */
    public void read(CompoundTag tag) {
        data = tag.m_128469_("Data").m_6426_();
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", getId().toString());
        tag.m_128365_("Data", data.m_6426_());
        return tag;
    }
}
