/* Stand-in for Create's ScheduleInstruction: what a schedule entry tells the train to do. */
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;

public abstract class ScheduleInstruction extends ScheduleDataEntry {
}
