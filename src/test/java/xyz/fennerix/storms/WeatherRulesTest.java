/*
 * Checks the weather rules directly, with no server: a straight cold front's distance, nearest
 * point, arrival tick and save-load round trip, an air event's ramp over its span, how urgency
 * falls as the time until something comes grows, and the text of prices in pounds, shillings and
 * pence.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xyz.fennerix.storms.radar.RadarConfig;

/** The rules the jobs rest on: a front's motion and arrival, an air event's ramp, how urgent a coming thing is, prices. */
class WeatherRulesTest {
    /**
     * A cold front that starts 1000 blocks back along z at heading 0, moves half a block a tick
     * and never dies, so its position at any tick is -1000 + 0.5 × tick.
     */
    static Front front() {
        Front f = new Front();
        f.type = Front.Type.COLD;
        f.heading = 0;      // travelling towards +z
        f.speed = 0.5;
        f.strength = 1;
        f.oz = -1000;
        f.dies = Long.MAX_VALUE;
        return f;
    }

    @Test
    void aStraightFrontMovesAndArrives() {
        Front f = front();
        assertEquals(1000, f.signedDistance(0, 0, 0), 1e-9);
        // At tick 1000 the front has moved to z -500, so the origin lies 500 ahead of it and the
        // point (0, 300) projects onto the front at (0, -500).
        assertEquals(500, f.signedDistance(0, 0, 1000), 1e-9);
        assertArrayEquals(new double[]{0, -500}, f.nearestPoint(0, 300, 1000), 1e-9);
        // 1000 blocks at half a block a tick: it reaches the origin at tick 2000.
        assertEquals(2000, Forecast.arrival(f, 0, 0, 0, 5000), 1);
        // A horizon of 1500 ticks ends before tick 2000, and a point 1000 blocks behind where the
        // front starts is never reached, so both calls give -1.
        assertEquals(-1, Forecast.arrival(f, 0, 0, 0, 1500));
        assertEquals(-1, Forecast.arrival(f, 0, -2000, 0, 5000));
        Front back = Front.load(f.save());
        assertEquals(f.signedDistance(123, 456, 789), back.signedDistance(123, 456, 789), 1e-9);
    }

    @Test
    void anAirEventRampsInAndOut() {
        WeatherState.AirEvent e = new WeatherState.AirEvent();
        e.degreesC = -8;
        e.start = 0;
        e.end = 48000;
        // 3000 ticks in, the event has reached half of its -8; at 24000 it gives the full -8, and
        // one tick past its end it gives nothing.
        assertEquals(-4, e.now(3000), 1e-9);
        assertEquals(-8, e.now(24000), 1e-9);
        assertEquals(0, e.now(48001), 1e-9);
    }

    @Test
    void soonerIsMoreUrgent() {
        Outlook.Coming soon = new Outlook.Coming(0.6, 0, "a"), late = new Outlook.Coming(0.6, 12000, "b");
        assertEquals(0.6, Outlook.urgency(soon, 24000), 1e-9);
        // Severity 0.6 due in 12000 ticks of a 24000-tick window scores 0.405, which is 0.675 of
        // the full 0.6; something due beyond the window scores 0.
        assertEquals(0.405, Outlook.urgency(late, 24000), 1e-9);
        assertEquals(0, Outlook.urgency(new Outlook.Coming(0.6, 30000, "c"), 24000));
        assertTrue(Outlook.urgency(soon, 24000) > Outlook.urgency(late, 24000));
    }

    @Test
    void pricesReadAsPoundsShillingsAndPence() {
        // 1000 pence is £4 (960) + 3s (36) + 4d; any part that is zero is left out, and nothing at
        // all reads as a bare 0d.
        assertEquals("£4 3s 4d", RadarConfig.coin(1000));
        assertEquals("£1", RadarConfig.coin(240));
        assertEquals("0d", RadarConfig.coin(0));
    }
}
