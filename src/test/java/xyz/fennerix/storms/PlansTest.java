/*
 * Starts the WebApp, gives it the gate secret, and boots the server pointed at the app's base with
 * a token, a five-second poll and playerWaitMinutes of 0. Boot then posts two plans: a tornado
 * whose path runs through the origin and a hurricane 20000 blocks out. It ticks until the app
 * holds two reports or 100 rounds pass. The single test then reads the app's reports and request
 * log, the saved plan starts, Cells, and the /aurenweather plans table. It expects the tornado
 * active with a supercell and the hurricane failed with no cell.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webapp.StormsFeedApi;
import webapp.WebApp;

/** Planned storms from the web app's feed: signed polls, a plan that starts by a player, one that fails. */
class PlansTest {
    static WebApp app;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        app = WebApp.start();
        // The app's secret equals the one in auren-gate.toml, so the signature check on the
        // server's calls can pass.
        app.state.put("storms.secret", "gate-secret");
        Host.boot(Boot.gameDir(
                "auren_storms-common.toml", "[plans]\nwebBase = \"" + app.base() + "\"\napiToken = \"storms-token\"\n"
                        + "pollSeconds = 5\nplayerWaitMinutes = 0\n",
                "auren-gate.toml", "secret = \"gate-secret\"\n"), false);
        op = Host.join("Op", 2);
        // Plan starts are in epoch seconds; both lie a few seconds in the past, so the plans are
        // already due at the first poll.
        long now = System.currentTimeMillis() / 1000;
        post("{\"kind\":\"tornado\",\"strength\":2,\"start\":" + (now - 2) + ",\"path\":[[-300,0],[300,0]]}");
        post("{\"kind\":\"hurricane\",\"strength\":3,\"start\":" + (now - 5) + ",\"path\":[[20000,20000],[20500,20000]]}");
        // Up to 100 rounds of 20 ticks and a 50 ms sleep, ending early once both plans have been
        // reported.
        for (int i = 0; i < 100 && StormsFeedApi.reports(app).size() < 2; i++) {
            Host.tick(20);
            Thread.sleep(50);
        }
    }

    /**
     * Sends one plan's JSON to the app's storm-plans route and ignores the reply; the reports know
     * the plans by ids 1 and 2, in posting order.
     */
    static void post(String plan) throws Exception {
        var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.base() + "/api/web/storm-plans"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(plan)).build();
        java.net.http.HttpClient.newHttpClient().send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
    }

    @AfterAll
    static void stop() {
        // The server is stopped before the app it polls.
        Host.stop();
        app.stop();
    }

    @Test
    void aPlanNearAPlayerStartsAndOneNobodyNearsFails() {
        List<JsonObject> reports = StormsFeedApi.reports(app);
        assertTrue(reports.contains(JsonParser.parseString("{\"id\":1,\"status\":\"active\"}")), reports.toString());
        assertTrue(reports.contains(JsonParser.parseString("{\"id\":2,\"status\":\"failed\"}")), reports.toString());
        // Every call the server made was signed and carried its token.
        for (WebApp.Request r : app.requestsTo("/api/mc/")) assertTrue(WebApp.signedBy(r, "gate-secret") && "storms-token".equals(r.bearer()));
        // The first key in planStarts must be plan 1, and -1 stands in if the map is empty.
        assertEquals(1L, WeatherState.get(Host.server().m_129783_()).planStarts.keySet().stream().findFirst().orElse(-1L));
        Cells.Cell cell = Cells.forPlan(1);
        assertNotNull(cell);
        assertEquals("supercell", cell.type);
        // The failed hurricane was never given a cell.
        assertNull(Cells.forPlan(2));
        String table = Boot.said(op, "/aurenweather plans");
        assertTrue(table.contains("Plan 1: Tornado F2 (tornado 2), active; started") && table.contains("Plan 2: Hurricane category 3 (hurricane 3), failed"), table);
    }
}
