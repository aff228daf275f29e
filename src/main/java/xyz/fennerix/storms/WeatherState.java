/*
 * Holds the level's whole weather simulation state as one SavedData record, fetched per level
 * through get, which loads it from the save or builds an empty one. The save method writes every
 * list and map under fixed keys and stamps format 2. Load rebuilds the same fields, clamps the id
 * counters, and accepts the tracked map in either its list form or its compound form. Maps keyed
 * by long are written as compound tags whose keys are the decimal ids, and load parses them back,
 * skipping any key that is not a number. AirEvent is nested here and saved inside the events list.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The persisted weather: fronts, air events, planned outbreaks, highs, cooldowns and tracked
 * storms.
 */
final class WeatherState extends SavedData {

    private static final String NAME = "auren_weather";

    /** An air weather event with a temperature offset in degreesC. */
    static final class AirEvent {
        /**
         * Start and end are ticks, and now treats the window as inclusive at both ends; kind is
         * persisted as given and never interpreted here.
         */
        String kind;
        double degreesC;
        long start;
        long end;
        /** Whether its approach has been broadcast. */
        boolean announced;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("kind", kind);
            t.m_128347_("c", degreesC);
            t.m_128356_("start", start);
            t.m_128356_("end", end);
            t.m_128379_("announced", announced);
            return t;
        }

        static AirEvent load(CompoundTag t) {
            AirEvent e = new AirEvent();
            e.kind = t.m_128461_("kind");
            e.degreesC = t.m_128459_("c");
            e.start = t.m_128454_("start");
            e.end = t.m_128454_("end");
            // A tag without the announced key loads as already announced, so loading such an event
            // does not lead to a fresh broadcast; a present key is read as stored.
            e.announced = !t.m_128441_("announced") || t.m_128471_("announced");
            return e;
        }

        /** Current effective offset in degreesC; it ramps over 6000 ticks at each end.
         * Zero outside the event. */
        double now(long tick) {
            if (tick < start || tick > end) {
                return 0;
            }
            // Worked numbers: degreesC -8, start 0, end 48000. At tick 3000, in is 0.5 and out is
            // 1, giving -4; at tick 24000 both are 1, giving -8. An event shorter than 12000 ticks
            // never reaches its full offset: with end 6000, tick 3000 gives min(0.5, 0.5), which
            // is half strength.
            double ramp = 6000;
            double in = Math.min(1, (tick - start) / ramp);
            double out = Math.min(1, (end - tick) / ramp);
            return degreesC * Math.min(in, out);
        }
    }

    final HouseWarnings houseWarnings = new HouseWarnings();
    final List<Front> fronts = new ArrayList<>();
    final List<AirEvent> events = new ArrayList<>();
    /**
     * Both counters start at 1; load keeps nextFrontId at least 1 and nextSystemId at least
     * nextFrontId.
     */
    int nextFrontId = 1;
    int nextSystemId = 1;
    /** Pre-rolled upcoming outbreaks, and the farthest tick the planner has gone. */
    final List<Front> planned = new ArrayList<>();
    final List<Pressure.High> highs = new ArrayList<>();
    long eventsPlannedUntil;
    /** Shared outbreak suppression until this tick. */
    long quietUntil;
    /**
     * Per-kind cooldown ticks, meant to be read through last(kind) so that an unseen kind gets the
     * far-past default.
     */
    final Map<String, Long> last = new HashMap<>();
    /**
     * Tracked ids mapped to a kind string; ids read from the list form load with the kind "storm".
     */
    final Map<Long, String> tracked = new HashMap<>();
    /** The outbreak plan per storm, plus each plan's start tick. */
    final Map<Long, Long> planStorms = new HashMap<>();
    final Map<Long, Long> planStarts = new HashMap<>();

    /** Cooldowns default to "never" (Long.MIN_VALUE >> 1) rather than MIN_VALUE, so
     * subtracting from it does not overflow. */
    long last(String kind) {
        return last.getOrDefault(kind, Long.MIN_VALUE >> 1);
    }

    /**
     * Returns the single instance kept in the level's data storage under NAME, loading it from the
     * save or constructing an empty state on first use; every caller shares and mutates that same
     * object.
     */
    static WeatherState get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(WeatherState::load, WeatherState::new, NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        // Fronts, events, planned fronts and highs each serialise through their own save method in
        // list order, so load restores the same order.
        ListTag fs = new ListTag();
        for (Front f : fronts) {
            fs.add(f.save());
        }
        t.m_128365_("fronts", fs);
        ListTag es = new ListTag();
        for (AirEvent e : events) {
            es.add(e.save());
        }
        t.m_128365_("events", es);
        t.m_128405_("nextFrontId", nextFrontId);
        t.m_128405_("nextSystemId", nextSystemId);
        ListTag ps = new ListTag();
        for (Front f : planned) {
            ps.add(f.save());
        }
        t.m_128365_("planned", ps);
        ListTag hs = new ListTag();
        for (Pressure.High h : highs) {
            hs.add(h.save());
        }
        t.m_128365_("highs", hs);
        t.m_128356_("eventsPlannedUntil", eventsPlannedUntil);
        t.m_128356_("quietUntil", quietUntil);
        CompoundTag l = new CompoundTag();
        last.forEach(l::m_128356_);
        t.m_128365_("last", l);
        CompoundTag tr = new CompoundTag();
        // Tag keys must be strings, so long ids are written as decimal text and parsed back by
        // load.
        tracked.forEach((id, kind) -> tr.m_128359_(Long.toString(id), kind));
        t.m_128365_("tracked", tr);
        CompoundTag pl = new CompoundTag();
        planStorms.forEach((storm, plan) -> pl.m_128356_(Long.toString(storm), plan));
        t.m_128365_("planStorms", pl);
        CompoundTag starts = new CompoundTag();
        planStarts.forEach((plan, tick) -> starts.m_128356_(Long.toString(plan), tick));
        t.m_128365_("planStarts", starts);
        // Load never reads this stamp; it tells the two formats apart by the tag type stored under
        // tracked.
        t.m_128405_("v", 2);
        return t;
    }

    private static WeatherState load(CompoundTag t) {
        WeatherState s = new WeatherState();
        // A missing list reads as empty, so a fresh or partial tag loads as empty lists rather
        // than failing.
        for (Tag tag : t.m_128437_("fronts", 10)) {
            s.fronts.add(Front.load((CompoundTag) tag));
        }
        for (Tag tag : t.m_128437_("events", 10)) {
            s.events.add(AirEvent.load((CompoundTag) tag));
        }
        // A missing counter reads as 0 and is clamped to 1.
        s.nextFrontId = Math.max(1, t.m_128451_("nextFrontId"));
        for (Tag tag : t.m_128437_("planned", 10)) {
            s.planned.add(Front.load((CompoundTag) tag));
        }
        for (Tag tag : t.m_128437_("highs", 10)) {
            s.highs.add(Pressure.High.load((CompoundTag) tag));
        }
        s.eventsPlannedUntil = t.m_128454_("eventsPlannedUntil");
        // Read after nextFrontId so it can be floored at it: a save without nextSystemId resumes
        // system ids from the front counter.
        s.nextSystemId = Math.max(s.nextFrontId, t.m_128451_("nextSystemId"));
        s.quietUntil = t.m_128454_("quietUntil");
        CompoundTag l = t.m_128469_("last");
        for (String k : l.m_128431_()) {
            s.last.put(k, l.m_128454_(k));
        }
        // v1 stored ids as a list of longs; read both, save only v2.
        if (t.m_128425_("tracked", Tag.TAG_LIST)) {
            for (Tag tag : t.m_128437_("tracked", Tag.TAG_LONG)) {
                s.tracked.put(((LongTag) tag).m_7046_(), "storm");
            }
        } else {
            CompoundTag tr = t.m_128469_("tracked");
            for (String k : tr.m_128431_()) {
                // A key that is not a number is dropped instead of aborting the whole load; the
                // two plan maps below use the same guard.
                try {
                    s.tracked.put(Long.parseLong(k), tr.m_128461_(k));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        CompoundTag pl = t.m_128469_("planStorms");
        for (String k : pl.m_128431_()) {
            try {
                s.planStorms.put(Long.parseLong(k), pl.m_128454_(k));
            } catch (NumberFormatException ignored) {
            }
        }
        CompoundTag starts = t.m_128469_("planStarts");
        for (String k : starts.m_128431_()) {
            try {
                s.planStarts.put(Long.parseLong(k), starts.m_128454_(k));
            } catch (NumberFormatException ignored) {
            }
        }
        return s;
    }
}
