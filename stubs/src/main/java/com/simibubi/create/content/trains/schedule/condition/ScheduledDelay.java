/* Stand-in for Create's ScheduledDelay: wait a fixed time at the stop. */
package com.simibubi.create.content.trains.schedule.condition;

import net.minecraft.resources.ResourceLocation;

public class ScheduledDelay extends TimedWaitCondition {
    @Override
    public ResourceLocation getId() {
        return new ResourceLocation("create", "delay");
    }
}
