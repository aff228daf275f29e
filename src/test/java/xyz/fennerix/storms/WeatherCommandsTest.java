/*
 * Boots a plain server with no extra config, joins Op at 2 and Pleb at 0, and types /aurenweather
 * commands as them, checking the text each command brings back. The tests share one server and
 * have no set order, so storms, events and fronts made in one test may be present in another.
 * Checks cover status and here, refusal below permission 2, spawning each kind, events, how far
 * ahead systems are booked, reloading the season tables, adding a front, and the plans, forecast
 * and radar replies.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.fennerix.storms.net.RadarNet;

/** The /aurenweather commands, typed by players through the start. */
class WeatherCommandsTest {
    static Path dir;
    static ServerPlayer op, pleb;

    @BeforeAll
    static void boot() throws Exception {
        // The folder is kept so the reload test can reach config/auren_storms/seasons.json.
        dir = Boot.gameDir();
        Host.boot(dir, false);
        op = Host.join("Op", 2);
        pleb = Host.join("Pleb", 0);
        // Forty ticks let fronts and the season exist before the first status.
        Host.tick(40);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void statusAndHere() {
        String status = Boot.said(op, "/aurenweather status");
        // Status opens with the current sub-season's name, followed by its tornado line.
        assertTrue(status.startsWith(Seasons.subSeason(Host.server().m_129783_()) + ": tornadoes"), status);
        assertTrue(status.contains("Front 1:") && status.contains("storm(s) of ours in the sky"), status);
        String here = Boot.said(pleb, "/aurenweather here");
        // Pleb's here reply leaves out the count of storms in the sky.
        assertTrue(here.contains("Here:") && !here.contains("storm(s) of ours"), here);
    }

    @Test
    void belowPermissionTwoIsRefused() {
        // For each privileged subcommand, Pleb's reply must hold none of the words a real answer
        // would carry.
        for (String c : new String[] {"status", "events", "spawn tornado", "weder", "radar"}) {
            String out = Boot.said(pleb, "/aurenweather " + c);
            assertFalse(out.contains("Front") || out.contains("made") || out.contains("open sky"), c + ": " + out);
        }
    }

    @Test
    void spawnMakesEachKindAndRefusesAnUnknownOne() {
        // Each kind that always forms answers with "made".
        for (String kind : new String[] {"tornado", "severe", "blizzard", "snowstorm", "cell", "supercell", "heat_wave", "cold_snap"})
            assertTrue(Boot.said(op, "/aurenweather spawn " + kind).endsWith(kind + " made; see /aurenweather status"), kind);
        // A squall line or derecho forms on a cold front, when there is one.
        var level = op.m_284548_();
        // Whether a cold front is near Op decides which reply squall and derecho should give.
        boolean cold = WeatherEngine.nearestCold(WeatherState.get(level), op.m_20185_(), op.m_20189_(), level.m_46467_()) != null;
        for (String kind : new String[] {"squall", "derecho"})
            assertTrue(Boot.said(op, "/aurenweather spawn " + kind).endsWith(cold ? kind + " made; see /aurenweather status"
                    : kind + " could not form here (no cold front, or no warm sea; see the log)"), kind);
        // The flat world is plains: no warm sea for a cyclone.
        assertTrue(Boot.said(op, "/aurenweather spawn hurricane").contains("could not form here"));
        // An unknown kind gets the same could-not-form reply as a kind that failed.
        assertEquals("bogus could not form here (no cold front, or no warm sea; see the log)", Boot.said(op, "/aurenweather spawn bogus"));
        String status = Boot.said(op, "/aurenweather status");
        // The spawned tornado and severe storm show in status at their land stage, and the heat
        // wave and cold snap show too.
        assertTrue(status.contains(": tornado land stage") && status.contains(": severe land stage"), status);
        assertTrue(status.contains("heat_wave:") && status.contains("cold_snap:"), status);
    }

    @Test
    void eventsListAndClear() {
        Boot.said(op, "/aurenweather spawn heat_wave");
        // A spawned heat wave is listed at +8.0 C and running.
        assertTrue(Boot.said(op, "/aurenweather events").contains("heat_wave of +8.0 C, running"));
        // Clearing reports how many events ended; the next line shows the list left empty.
        assertTrue(Boot.said(op, "/aurenweather events clear").matches("\\d+ heat wave\\(s\\) and cold snap\\(s\\) ended;.*"));
        assertEquals("No heat wave or cold snap is running or planned.", Boot.said(op, "/aurenweather events"));
    }

    @Test
    void systemsArePlannedNoFurtherThanTheSeasonAhead() {
        // Four hundred ticks let the planner book systems ahead before the check.
        Host.tick(400);
        var level = op.m_284548_();
        long now = level.m_46467_();
        // The season term reaches at most sixteen days ahead; the last booking lies one gap past it.
        assertTrue(WeatherEngine.latestBorn(WeatherState.get(level), now) <= now + 17 * 24000L);
    }

    @Test
    void reloadReadsTheSeasonTables() throws Exception {
        Path file = dir.resolve("config/auren_storms/seasons.json");
        assertTrue(Files.exists(file));
        // Reloading the shipped table reads all 12 sub-seasons.
        assertTrue(Boot.said(op, "/aurenweather reload").startsWith("loaded 12 sub-seasons at"));
        Files.writeString(file, "{ not json");
        // A broken file is reported as unreadable.
        assertTrue(Boot.said(op, "/aurenweather reload").startsWith("could not read"));
        Files.delete(file);
        // A deleted file is written afresh with all 12 sub-seasons.
        assertTrue(Boot.said(op, "/aurenweather reload").startsWith("wrote 12 sub-seasons at"));
    }

    @Test
    void frontAddsASystem() {
        // Fronts are counted as the lines starting "Front " in each reply; the front command's own
        // reply lists them, so it can be compared with status.
        long before = Boot.said(op, "/aurenweather status").lines().filter(l -> l.startsWith("Front ")).count();
        long after = Boot.said(op, "/aurenweather front").lines().filter(l -> l.startsWith("Front ")).count();
        assertTrue(after > before, before + " -> " + after);
    }

    @Test
    void plansForecastAndRadars() {
        // With no apiToken in [plans], the plans command reports plans as off.
        assertEquals("Plans are off: no apiToken in [plans].", Boot.said(op, "/aurenweather plans"));
        assertTrue(Boot.said(op, "/aurenweather forecast").startsWith("No forecast yet"));
        assertEquals("No radars.", Boot.said(op, "/aurenweather radars"));
        // The radar command sends Op an Open with tier 4, no upgrade, a price of 0 and no holder
        // name, with no block needed.
        Boot.said(op, "/aurenweather radar");
        SimpleChannel.Sent last = RadarNet.CHANNEL.sent.get(RadarNet.CHANNEL.sent.size() - 1);
        assertEquals(op, last.to());
        assertEquals(new RadarNet.Open(4, false, 0, ""), last.message());
    }
}
