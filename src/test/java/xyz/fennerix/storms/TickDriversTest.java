/*
 * Boots a server whose config writes the web map files into a bluemap folder every five seconds,
 * turns on the day length, and shapes storms through a feral file with a settled box from -500 to
 * 500. One test waits for the radar and forecast files, and another spawns a tornado and looks for
 * the warning and its title packet. The others check the slowed day clock, feral CAPE and shear
 * inside and outside the settled box, and StormsApi called only by name through reflection. The
 * tests share one server and have no set order.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tick drivers run from the start: the web map's files, storm warnings, the day length, and the api other mods call. */
class TickDriversTest {
    static Path map;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        // The game folder starts empty, and the config files are written into it by hand.
        Path dir = Boot.gameDir();
        map = dir.resolve("bluemap/web/auren");
        Files.createDirectories(map);
        // Backslashes become forward slashes so the path needs no escapes inside the TOML string.
        Files.writeString(dir.resolve("config/auren_storms-common.toml"), "[map]\nmapRadarFile = \""
                + map.resolve("radar.json").toString().replace("\\", "/") + "\"\nmapRadarSeconds = 5\nmapRadarRadius = 1024\nforecastDays = 1\n");
        Files.writeString(dir.resolve("config/weder-day.toml"), "[day]\nenabled = true\n");
        // Inside the settled box the air is left alone; outside it CAPE is doubled and 0.5 is
        // added to shear.
        Files.writeString(dir.resolve("config/auren-feral.json"), "{\"enabled\": true, \"settled\": [{\"x1\": -500, \"z1\": -500, \"x2\": 500, \"z2\": 500}],"
                + " \"storms\": {\"capeBoost\": 2.0, \"shearAdd\": 0.5}}");
        Host.boot(dir, false);
        op = Host.join("Op", 2);
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void theWebMapFilesAreWritten() throws Exception {
        // Waits up to 100 rounds of 100 ticks and 50 ms for the forecast file, the last one
        // expected to appear.
        for (int i = 0; i < 100 && !Files.exists(map.resolve("forecast-days.json")); i++) {
            Host.tick(100);
            Thread.sleep(50);
        }
        JsonObject radar = JsonParser.parseString(Files.readString(map.resolve("radar.json"))).getAsJsonObject();
        // The radar file must have a fronts key or more than three keys.
        assertTrue(radar.has("fronts") || radar.size() > 3, radar.keySet().toString());
        assertTrue(Files.exists(map.resolve("forecast-days.json")));
        assertTrue(Boot.said(op, "/aurenweather forecast").startsWith("Forecast for spawn:\n"));
    }

    @Test
    void aTornadoComingIsWarnedOf() {
        Boot.said(op, "/aurenweather spawn tornado");
        Host.tick(100);
        // The warning line begins with a warning sign and "Tornado warning —".
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.startsWith("\u26a0 Tornado warning \u2014 ")), Host.messages(op).toString());
        // A title packet goes to the player along with the chat line.
        assertTrue(op.f_8906_.sent.stream().anyMatch(p -> p instanceof ClientboundSetTitleTextPacket));
    }

    @Test
    void theDayRunsAtItsConfiguredLength() {
        ServerLevel level = op.m_284548_();
        long before = level.m_46468_();
        Host.tick(40);
        // 14000 day ticks over 90 real minutes: far fewer than one a tick.
        assertTrue(level.m_46468_() - before < 20, (level.m_46468_() - before) + " day ticks");
        assertTrue(op.f_8906_.sent.stream().anyMatch(p -> p instanceof ClientboundSetTimePacket));
        // With the day config on, the day is 90 real minutes of light and 30 of night.
        assertTrue(Boot.said(op, "/aurenweather weder day").startsWith("The day is 90 real minutes of light and 30 of night"));
    }

    @Test
    void theFeralFileShapesTheAirOutsideSettledLand() {
        // (0, 0) lies inside the settled box, so CAPE stays 1000.
        assertEquals(1000, Feral.cape(1000, 0, 0));
        // At (5000, 5000), outside the box, CAPE becomes 1000 × 2.0 = 2000.
        assertEquals(2000, Feral.cape(1000, 5000, 5000));
        // Shear becomes 0.2 + 0.5 = 0.7 outside the box.
        assertEquals(0.7, Feral.shear(0.2, 5000, 5000), 1e-9);
    }

    @Test
    void otherModsCallTheApiByReflection() throws Exception {
        ServerLevel level = op.m_284548_();
        // StormsApi is found by name and reflection, as a mod with no compile-time link to it
        // would find it.
        Class<?> api = Class.forName("xyz.fennerix.storms.StormsApi");
        Method aim = api.getMethod("aim", ServerLevel.class, double.class, double.class, String.class);
        Method worst = api.getMethod("worstStageNear", ServerLevel.class, double.class, double.class, double.class);
        // Aiming a hurricane at (0, 0) gives -1: nothing forms.
        assertEquals(-1L, aim.invoke(null, level, 0.0, 0.0, "hurricane"));
        // A severe storm aimed at the player gives a non-negative id.
        long id = (long) aim.invoke(null, level, op.m_20185_(), op.m_20189_(), "severe");
        assertTrue(id >= 0);
        // At 50000, 50000 nothing is aimed, and the call gives -1.
        assertEquals(-1L, aim.invoke(null, level, 50000.0, 50000.0, "severe"));
        // After the severe storm, the worst stage within 5000 blocks of the player is at least 1.
        assertTrue((int) worst.invoke(null, level, op.m_20185_(), op.m_20189_(), 5000.0) >= 1);
        // Fog at the origin is 0.0.
        assertEquals(0.0, (double) api.getMethod("fog", ServerLevel.class, double.class, double.class).invoke(null, level, 0.0, 0.0));
    }
}
