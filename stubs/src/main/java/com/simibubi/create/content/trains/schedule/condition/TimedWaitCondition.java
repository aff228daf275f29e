/* Stand-in for Create's TimedWaitCondition: a wait of Value units of TimeUnit (ticks, seconds or minutes). */
package com.simibubi.create.content.trains.schedule.condition;

public abstract class TimedWaitCondition extends ScheduleWaitCondition {
    public int totalWaitTicks() {
        TimeUnit[] units = TimeUnit.values();
        int unit = Math.max(0, Math.min(units.length - 1, data.m_128451_("TimeUnit")));
        return data.m_128451_("Value") * units[unit].ticks;
    }

    public enum TimeUnit {
        TICKS(1), SECONDS(20), MINUTES(1200);

        public final int ticks;

        TimeUnit(int ticks) {
            this.ticks = ticks;
        }
    }
}
