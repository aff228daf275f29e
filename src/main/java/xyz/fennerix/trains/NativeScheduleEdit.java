/*
 * Assigns the new schedule straight to the runtime field and sets the display-link flag; it
 * changes no other runtime state.
 */
package xyz.fennerix.trains;

import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

/**
 * Replaces a runtime's schedule in place and requests a display link update.
 */
public final class NativeScheduleEdit {
	private NativeScheduleEdit() {}

	public static void apply(ScheduleRuntime runtime, Schedule candidate) {
		runtime.schedule = candidate;
		runtime.displayLinkUpdateRequested = true;
	}
}
