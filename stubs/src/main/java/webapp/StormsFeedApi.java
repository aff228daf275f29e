/* Stand-in for the web app's storm plans feed (the storms part's [plans] webBase): the owner's plans, and each plan's status as the server reports it. */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes:
 * <ul>
 *   <li>{@code POST /api/web/storm-plans}: the owner adds a plan ({@code kind, strength, name, start} in epoch
 *   seconds, {@code speed}, {@code path: [[x, z], ...]}); it gets the next id and status {@code planned}.</li>
 *   <li>{@code GET /api/web/storm-plans}: the owner's list, with statuses.</li>
 *   <li>{@code GET /api/mc/storm-plans}: the server asks for the plans.</li>
 *   <li>{@code POST /api/mc/storm-plans/status}: the server reports {@code {id, status, storm?}}.</li>
 * </ul>
 * The server's calls need {@code Authorization: Bearer <state "storms.token">} and, when {@code state
 * "storms.secret"} is set, the X-Auren signature made with it; otherwise 401.
 */
public final class StormsFeedApi {
    private StormsFeedApi() {}

    /** The plans, in the order the owner added them. */
    public static List<JsonObject> plans(WebApp app) {
        @SuppressWarnings("unchecked")
        List<JsonObject> plans = (List<JsonObject>) app.state.computeIfAbsent("storms.plans", k -> new CopyOnWriteArrayList<JsonObject>());
        return plans;
    }

    /** The status reports the server made, oldest first. */
    public static List<JsonObject> reports(WebApp app) {
        @SuppressWarnings("unchecked")
        List<JsonObject> reports = (List<JsonObject>) app.state.computeIfAbsent("storms.reports", k -> new CopyOnWriteArrayList<JsonObject>());
        return reports;
    }

    public static void install(WebApp app) {
        app.state.putIfAbsent("storms.token", "storms-token");
        app.route("POST", "/api/web/storm-plans", r -> {
            JsonObject plan = r.json();
            synchronized (app) {
                plan.addProperty("id", plans(app).size() + 1L);
                plan.addProperty("status", "planned");
                plans(app).add(plan);
            }
            return WebApp.Response.json(plan);
        });
        app.route("GET", "/api/web/storm-plans", r -> WebApp.Response.json(list(app)));
        app.route("GET", "/api/mc/storm-plans", r -> {
            if (!allowed(app, r)) return WebApp.Response.status(401);
            return WebApp.Response.json(list(app));
        });
        app.route("POST", "/api/mc/storm-plans/status", r -> {
            if (!allowed(app, r)) return WebApp.Response.status(401);
            JsonObject report = r.json();
            reports(app).add(report);
            for (JsonObject plan : plans(app)) {
                if (plan.get("id").getAsLong() != report.get("id").getAsLong()) continue;
                plan.addProperty("status", report.get("status").getAsString());
                if (report.has("storm")) plan.addProperty("storm", report.get("storm").getAsLong());
                return WebApp.Response.json(plan);
            }
            return WebApp.Response.status(404);
        });
    }

    private static JsonObject list(WebApp app) {
        JsonArray arr = new JsonArray();
        for (JsonObject plan : plans(app)) arr.add(plan.deepCopy());
        JsonObject o = new JsonObject();
        o.add("plans", arr);
        return o;
    }

    private static boolean allowed(WebApp app, WebApp.Request r) {
        if (!String.valueOf(app.state.get("storms.token")).equals(r.bearer())) return false;
        Object secret = app.state.get("storms.secret");
        return secret == null || WebApp.signedBy(r, secret.toString());
    }
}
