/*
 * Checks the rules of Plans.Plan with no server running. The plan helper wraps one plan object in
 * a plans array, parses it, and returns the first plan or null. The first test traces a two-leg
 * path through position, heading, distance, nearest point, duration and projection in ticks. The
 * second maps kind and strength to a cell type, a peak stage, a label and a default speed, and
 * shows that a plan with an empty path is dropped.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import weather2.weathersystem.storm.StormObject;

/** A plan's path, timing and what it becomes, as the feed gives it. */
class PlanRulesTest {
    /**
     * Gives null when Plans.parse keeps nothing, as it does for the empty path in the last
     * assertion.
     */
    static Plans.Plan plan(String json) {
        List<Plans.Plan> got = Plans.parse("{\"plans\":[" + json + "]}");
        return got.isEmpty() ? null : got.get(0);
    }

    @Test
    void pathGeometry() {
        Plans.Plan p = plan("{\"id\":7,\"kind\":\"Tornado\",\"strength\":3,\"start\":0,\"speed\":0.5,\"path\":[[0,0],[300,0],[300,400]]}");
        assertEquals("tornado", p.kind);
        // The legs are 300 and 400 long, so the path is 700.
        assertEquals(700, p.length(), 1e-9);
        // Heading 0 points along +z, 90 along -x: the first leg runs +x (-90), the second +z (0).
        assertArrayEquals(new double[]{150, 0, -90}, p.at(150), 1e-9);
        // At 400 the plan is 100 into the second leg: x 300, z 0 + 100.
        assertArrayEquals(new double[]{300, 100, 0}, p.at(400), 1e-9);
        // A distance past the end stays at the last point.
        assertArrayEquals(new double[]{300, 400, 0}, p.at(9999), 1e-9);
        // The point (100, 50) lies 50 off the first leg.
        assertEquals(50, p.distance(100, 50), 1e-9);
        // The point (350, 50) is nearest to (300, 50) on the second leg, which is 300 + 50 = 350
        // along the path.
        assertEquals(350, p.nearest(350, 50), 1e-9);
        // 700 blocks at speed 0.5 take 1400 ticks.
        assertEquals(1400, p.duration());
        p.startTick = 1000;
        // Starting at tick 1000, tick 1200 is 200 ticks in, which at 0.5 is 100 blocks, giving
        // (100, 0).
        assertArrayEquals(new double[]{100, 0}, Plans.projected(p, 5000, 1200), 1e-9);
        // Tick 999 is before the start and 2401 is past 1000 + 1400, so neither has a position.
        assertNull(Plans.projected(p, 5000, 999));
        assertNull(Plans.projected(p, 5000, 2401));
        p.waiting = true;
        // A waiting plan is not projected, even inside its time span.
        assertNull(Plans.projected(p, 5000, 1200));
    }

    @Test
    void kindsBecomeCellsStagesAndLabels() {
        Plans.Plan t = plan("{\"id\":1,\"kind\":\"tornado\",\"strength\":2,\"path\":[[0,0]]}");
        assertEquals("supercell", t.cellType());
        assertEquals(StormObject.STATE_FORMING + 1, t.peak());
        assertEquals("Tornado F2", t.label());
        Plans.Plan h = plan("{\"id\":2,\"kind\":\"hurricane\",\"strength\":1,\"name\":\"Anna\",\"path\":[[0,0]]}");
        assertEquals("hurricane", h.cellType());
        assertEquals(StormObject.STATE_STAGE1, h.peak());
        assertEquals("Anna", h.label());
        // The hurricane's JSON gives no speed, yet it comes out as 0.12.
        assertEquals(0.12, h.speed);
        // A thunderstorm of strength 9 peaks at the hail stage and is labelled severe.
        Plans.Plan s = plan("{\"id\":3,\"kind\":\"thunderstorm\",\"strength\":9,\"path\":[[0,0]]}");
        assertEquals("thunder", s.cellType());
        assertEquals(StormObject.STATE_HAIL, s.peak());
        assertEquals("Severe thunderstorm", s.label());
        // A plan without a path is no plan.
        assertNull(plan("{\"id\":4,\"kind\":\"tornado\",\"path\":[]}"));
    }
}
