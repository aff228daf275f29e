/*
 * The railway's ticks through the stand-in server: TrainExport writes trains.json and tracks.json
 * into the map folder, and RailwayControl posts its signed snapshot over https to the web-app
 * stand-in, verifies the signed answer and carries out the command it held.
 */
package xyz.fennerix.trains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import webapp.RailwayApi;
import webapp.WebApp;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RailwayControlTest {
    static final String ADA = "00000000-0000-0000-0000-0000000000a1";
    @TempDir
    static Path game;
    static WebApp app;

    @BeforeAll
    static void boot() throws Exception {
        // The app is started and trusted before the config names its https address as controlUrl,
        // so the mod's posts reach it.
        app = WebApp.start();
        app.trust();
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-trains.toml"), "enabled = true\nseconds = 1\nfolder = \"map\"\ncontrolUrl = \""
                + app.httpsBase() + "/api/mc/railway\"\n");
        Host.boot(game, false);
        // A straight line of three nodes, with Hub between the first two and End between the last
        // two, and one train, Ada, parked at Hub.
        Create.RAILWAYS.layout(Host.server().m_129783_(), JsonParser.parseString("""
                {"graphs": [{"nodes": [[0,64,0], [100,64,0], [200,64,0]], "track": [[0,1], [1,2]],
                  "stations": [{"name": "Hub", "track": [0,1], "at": 50, "block": [50,64,2]}, {"name": "End", "track": [1,2], "at": 50}]}],
                 "trains": [{"id": "%s", "name": "Ada", "station": "Hub"}]}""".formatted(ADA)).getAsJsonObject());
    }

    @AfterAll
    static void stop() { app.stop(); }

    static Train ada() { return Create.RAILWAYS.trains.get(UUID.fromString(ADA)); }

    /** Ticks to the next poll, waits for the stand-in's answer and ticks once more so the mod reads it. */
    static void poll() throws Exception {
        int sent = app.requestsTo("/api/mc/railway").size();
        // Ticks up to the next multiple of 100 server ticks, for example 50 ticks from tick 250;
        // at an exact multiple it ticks a full 100.
        Host.tick(100 - Host.server().m_129921_() % 100);
        // Waits up to 100 × 50 ms for a new request to arrive, then 300 ms more before the final
        // tick.
        for (int i = 0; i < 100 && app.requestsTo("/api/mc/railway").size() == sent; i++) Thread.sleep(50);
        Thread.sleep(300);
        Host.tick(1);
    }

    static JsonObject command(String expected) { return command(expected, "pause", null); }

    /**
     * A live command for Ada that expires a minute from now; expected must match the train's
     * current revision for the command to run.
     */
    static JsonObject command(String expected, String action, String schedule) {
        JsonObject c = new JsonObject();
        c.addProperty("id", UUID.randomUUID().toString());
        c.addProperty("train", ADA);
        c.addProperty("expected", expected);
        c.addProperty("action", action);
        if (schedule != null) c.addProperty("schedule", schedule);
        c.addProperty("dryRun", false);
        c.addProperty("expires", System.currentTimeMillis() + 60_000);
        return c;
    }

    @Test
    @Order(1)
    void exportWritesTrainsAndTracks() throws Exception {
        Host.tick(40);
        Path trains = game.resolve("map/trains.json"), tracks = game.resolve("map/tracks.json");
        // After 40 ticks the test waits up to 40 × 50 ms for both files to appear.
        for (int i = 0; i < 40 && !(Files.exists(trains) && Files.exists(tracks)); i++) Thread.sleep(50);
        JsonObject ada = JsonParser.parseString(Files.readString(trains)).getAsJsonObject().getAsJsonArray("trains").get(0).getAsJsonObject();
        assertEquals("Ada", ada.get("name").getAsString());
        assertEquals("Hub", ada.get("at").getAsString());
        assertEquals("parked", ada.get("state").getAsString());
        JsonObject map = JsonParser.parseString(Files.readString(tracks)).getAsJsonObject();
        JsonArray line = map.getAsJsonArray("lines").get(0).getAsJsonArray();
        // The single line keeps all three nodes in order, so its middle point is (100, 64, 0).
        assertEquals(3, line.size());
        assertEquals("[100.0,64.0,0.0]", line.get(1).toString());
        assertEquals("Hub", map.getAsJsonArray("stations").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    @Order(2)
    void controlPostsSnapshotAndRunsTheHeldCommand() throws Exception {
        Host.type(Host.join("Op", 2), "/trains timetable Ada 30 Hub, End");
        poll();
        JsonObject snapshot = (JsonObject) app.state.get("railway.snapshot");
        JsonObject detail = snapshot.getAsJsonArray("trains").get(0).getAsJsonObject();
        assertEquals("Hub", detail.get("at").getAsString());
        // A command whose expected revision the train doesn't have is not carried out: Ada stays
        // unpaused, and its result later reads "Train changed".
        RailwayApi.queue(app, "railway.commands", command("0".repeat(64)));
        poll();
        assertEquals(false, ada().runtime.paused);
        // With the revision taken from the snapshot, the pause runs on the next poll, and its own
        // result shows up as the second entry only after one more poll.
        JsonObject good = command(detail.get("revision").getAsString());
        RailwayApi.queue(app, "railway.commands", good);
        poll();
        assertTrue(ada().runtime.paused);
        JsonArray results = (JsonArray) app.state.get("railway.results");
        assertEquals("Train changed; refresh and validate again", results.get(0).getAsJsonObject().get("reason").getAsString());
        poll();
        JsonObject done = results.get(1).getAsJsonObject();
        assertEquals(good.get("id").getAsString(), done.get("id").getAsString());
        assertEquals("completed", done.get("status").getAsString());
        detail = ((JsonObject) app.state.get("railway.snapshot")).getAsJsonArray("trains").get(0).getAsJsonObject();
        // Only the first Value=30 in the schedule becomes 60, so entry 0 waits 60 and entry 1
        // keeps 30.
        String edited = detail.get("schedule").getAsString().replaceFirst("Value=30", "Value=60");
        RailwayApi.queue(app, "railway.commands", command(detail.get("revision").getAsString(), "schedule", edited));
        poll();
        assertEquals(60, ada().runtime.getSchedule().entries.get(0).conditions.get(0).get(0).getData().m_128451_("Value"));
        assertEquals(30, ada().runtime.getSchedule().entries.get(1).conditions.get(0).get(0).getData().m_128451_("Value"));
        // The pause that was carried out leaves a journal file named by its command id.
        assertTrue(Files.exists(game.resolve("auren-railway-journal/" + good.get("id").getAsString() + ".json")));
    }
}
