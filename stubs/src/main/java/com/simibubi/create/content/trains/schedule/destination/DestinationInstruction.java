/* Stand-in for Create's DestinationInstruction: "travel to the station named" the Text setting. */
package com.simibubi.create.content.trains.schedule.destination;

import net.minecraft.resources.ResourceLocation;

public class DestinationInstruction extends ScheduleInstruction {
    public String getFilter() {
        return data.m_128461_("Text");
    }

    @Override
    public ResourceLocation getId() {
        return new ResourceLocation("create", "destination");
    }
}
