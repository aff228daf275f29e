/* Stand-in for Create's ScheduleWaitCondition: something a train waits for at a stop. */
package com.simibubi.create.content.trains.schedule.condition;

import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;

public abstract class ScheduleWaitCondition extends ScheduleDataEntry {
}
