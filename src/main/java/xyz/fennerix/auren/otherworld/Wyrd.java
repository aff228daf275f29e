/*
 * Computes each line's tide on demand from the moon phase, the season and a stored drift, and
 * reports whether a surge or ebb window covers the current tick. tide() first calls advance(),
 * which rolls the drift and at most one new surge or ebb window once per tide interval and stores
 * them in that line's saved tag. festival() and turn() write into the same saved data to hold a
 * tide high or sink its drift, and strengthFactor() turns the resulting tide into a multiplier.
 */
package xyz.fennerix.auren.otherworld;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import xyz.fennerix.auren.aedre.Lines;

/**
 * The tides. A line has a level, computed when asked: the moon wave from the
 * moon phase, the season's lift, and a slow drift kept in saved data. SURGES and
 * EBBS are rolled per tide interval; an ebb crushes a working's strength to a
 * quarter. Forced lines and the festival floor hold the tide high.
 */
public final class Wyrd {

    public static final long TIDE_TICKS = 6000; // five minutes, a tide interval

    public enum State { NONE, SURGE, EBB }

    public record Tide(double level, State state) {
        /**
         * High and low split the 0 to 1 tide level into thirds; values between them are neither.
         */
        public boolean high() { return level >= 0.66; }
        public boolean low() { return level <= 0.33; }
    }

    /** A tide interval counter: fixed slices of day time, so two players standing
     *  on the same line always read the same tide. */
    public static long tideIndex(MinecraftServer server) {
        // Counts whole intervals of m_46468_ on the server's m_129783_ level: 13000 gives index 2.
        return server.m_129783_().m_46468_() / TIDE_TICKS;
    }

    public static Tide tide(MinecraftServer server, Lines.Line line) {
        // With tides switched off, every line reads a flat 0.5 with no surge or ebb, and no drift
        // is rolled.
        if (!Ow.on("wyrd.tides")) return new Tide(0.5, State.NONE);
        ServerLevel level = server.m_129783_();
        CompoundTag tag = OwData.get(server).tide(line.name);
        // Advancing first means the drift and any new window for the current interval are in place
        // before they are read.
        advance(server, line, tag);
        double moon = (Math.cos(level.m_46941_() / 8.0 * Math.PI * 2.0) + 1.0) / 2.0; // 0..1 by moon phase
        double season = Season.lift(level);
        // The moon term reduces to TIDE_MOON times (moon minus 0.5): with TIDE_MOON 0.4 and a moon
        // value of 1 it adds 0.2, and the cosine gives 1 at phase 0 and 0 at phase 4.
        double value = 0.5
                + OtherworldConfig.TIDE_MOON.get() * (moon - 0.5) * 2 * 0.5
                + OtherworldConfig.TIDE_SEASON.get() * season * 0.5
                + tag.m_128459_("drift");
        // A forced line or the festival floor holds the tide high.
        if (level.m_46467_() < tag.m_128454_("forcedUntil")
                || level.m_46467_() < OwData.get(server).root.m_128454_("festivalUntil")) {
            // The floor of 0.9 is above the 0.66 high mark and is applied after the drift, so
            // drift cannot pull a held tide lower.
            value = Math.max(value, 0.9);
        }
        // The clamp to 0..1 comes after the floor, so large config weights cannot push the level
        // out of range.
        value = Math.max(0, Math.min(1, value));
        long now = level.m_46467_();
        State state = State.NONE;
        // A surge window takes precedence when it overlaps an ebb window.
        if (Ow.on("wyrd.surges") && now >= tag.m_128454_("surgeFrom") && now < tag.m_128454_("surgeTo")) {
            state = State.SURGE;
        } else if (Ow.on("wyrd.ebbs") && now >= tag.m_128454_("ebbFrom") && now < tag.m_128454_("ebbTo")) {
            state = State.EBB;
        }
        return new Tide(value, state);
    }

    /** Roll the drift one step and maybe a surge or an ebb. Each line rolls once
     *  per tide interval; none rolls twice. */
    static void advance(MinecraftServer server, Lines.Line line, CompoundTag tag) {
        long index = tideIndex(server);
        // Returns at once when this line already rolled for the current interval, so repeated
        // reads within one interval leave the drift and windows unchanged.
        if (tag.m_128454_("index") == index && tag.m_128441_("index")) return;
        tag.m_128356_("index", index);
        double max = OtherworldConfig.TIDE_DRIFT.get();
        int step = Rolls.roll(server, "tide.drift:" + line.name, "", 21) - 10;
        // The step is scaled to the drift cap and the sum clamped to plus or minus TIDE_DRIFT:
        // with a cap of 0.2, a step of 5 moves the drift by 0.04.
        double drift = Math.max(-max, Math.min(max, tag.m_128459_("drift") + step / 10.0 * max * 0.4));
        tag.m_128347_("drift", drift);
        // Surges and ebbs: the per-day chance is split across a day's intervals.
        long now = server.m_129783_().m_46467_();
        int quarterTicks = (int) TIDE_TICKS; // a tide interval
        // Integer division by 4 splits the per-day chance, so 10 becomes 2, capped at 100; an ebb
        // is rolled only when no surge was, so each interval opens at most one new window.
        if (Ow.on("wyrd.surges") && Rolls.chance(server, "tide.surge:" + line.name, "",
                Math.min(100, OtherworldConfig.SURGE_PER_DAY.get() / 4))) {
            // The window opens at some offset into the coming interval and lasts the configured
            // minutes at 1200 ticks each; a new window overwrites the old bounds.
            long from = now + Rolls.roll(server, "tide.surge.at:" + line.name, "", quarterTicks);
            tag.m_128356_("surgeFrom", from);
            tag.m_128356_("surgeTo", from + OtherworldConfig.SURGE_MINUTES.get() * 1200L);
        } else if (Ow.on("wyrd.ebbs") && Rolls.chance(server, "tide.ebb:" + line.name, "",
                Math.min(100, OtherworldConfig.EBB_PER_DAY.get() / 4))) {
            long from = now + Rolls.roll(server, "tide.ebb.at:" + line.name, "", quarterTicks);
            tag.m_128356_("ebbFrom", from);
            tag.m_128356_("ebbTo", from + OtherworldConfig.EBB_MINUTES.get() * 1200L);
        }
        OwData.get(server).m_77762_();
    }

    /** Festival nights force a high tide world-wide until they end. */
    public static void festival(MinecraftServer server, long untilGameTime) {
        OwData.get(server).root.m_128356_("festivalUntil", untilGameTime);
        OwData.get(server).m_77762_();
    }

    /** Turn one line's tide by hand: rouse forces it high for some minutes,
     *  otherwise its drift sinks to the lowest. */
    public static void turn(MinecraftServer server, String line, boolean rouse, int minutes) {
        CompoundTag tag = OwData.get(server).tide(line);
        long now = server.m_129783_().m_46467_();
        // Rousing sets forcedUntil that many minutes ahead at 1200 ticks each; otherwise the drift
        // is set to the negative cap, the lowest value advance allows, and later intervals move it
        // again.
        if (rouse) {
            tag.m_128356_("forcedUntil", now + minutes * 1200L);
        } else {
            tag.m_128347_("drift", -OtherworldConfig.TIDE_DRIFT.get());
        }
        OwData.get(server).m_77762_();
    }

    /** The multiplier a working's strength wears:
     *  0.8 + 0.4 x level, times 1.5 in a surge, times 0.25 in an ebb. */
    public static double strengthFactor(ServerLevel level, String lineName) {
        // A null line name, tides switched off or an unknown line leaves strength unchanged at
        // 1.0.
        if (lineName == null || !Ow.on("wyrd.tides")) return 1.0;
        Lines.Line line = Lines.byName(lineName);
        if (line == null) return 1.0;
        Tide tide = tide(level.m_7654_(), line);
        // At level 0.5 the factor is 1.0; a full tide in a surge gives 1.2 times 1.5, which is
        // 1.8, and an empty tide in an ebb gives 0.8 times 0.25, which is 0.2.
        double f = 0.8 + 0.4 * tide.level();
        if (tide.state() == State.SURGE) f *= 1.5;
        if (tide.state() == State.EBB) f *= 0.25;
        return f;
    }

    private Wyrd() {}
}
