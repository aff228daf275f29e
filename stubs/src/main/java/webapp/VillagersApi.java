/* Stand-in for the web app's steward endpoints that the villagers mod posts to: the town plans (/api/mc/town) and the colony roll (/api/mc/town-inventory). */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each town's plan is a list of plots held in {@link WebApp#state} under "villagers.plans" (town name to a JsonArray
 * of plots, the fields the steward reads: plot, n, x, z, w, d, y, kind, blueprint, turned, style and the optional
 * rot, door_x, door_z, path); put one there with {@link #plan}. POST /api/mc/town with {town} answers
 * {plots: [...]}, the town's plots that are not yet reported; with {plot, status} it records the status
 * ("building" or "built") under "villagers.status" and answers {result: status}. POST /api/mc/town-inventory keeps
 * the posted colonies under "villagers.inventory". Both check auren's token or signature.
 */
public final class VillagersApi {
    private VillagersApi() {}

    public static void install(WebApp app) {
        app.state.put("villagers.plans", new ConcurrentHashMap<String, JsonArray>());
        app.state.put("villagers.status", new ConcurrentHashMap<Integer, String>());
        app.state.put("villagers.inventory", new JsonArray());
        app.route("POST", "/api/mc/town-inventory", r -> AurenApi.guarded(app, r, () -> inventory(app, r.json())));
        app.route("POST", "/api/mc/town", r -> AurenApi.guarded(app, r, () -> town(app, r.json())));
    }

    /** Adds a plot to a town's plan. */
    @SuppressWarnings("unchecked")
    public static void plan(WebApp app, String town, JsonObject plot) {
        ((Map<String, JsonArray>) app.state.get("villagers.plans")).computeIfAbsent(town, k -> new JsonArray()).add(plot);
    }

    private static WebApp.Response inventory(WebApp app, JsonObject in) {
        if (!in.has("colonies") || !in.get("colonies").isJsonArray()) return AurenApi.error(400, "bad_request", "colonies");
        app.state.put("villagers.inventory", in.getAsJsonArray("colonies"));
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return AurenApi.ok(o);
    }

    @SuppressWarnings("unchecked")
    private static WebApp.Response town(WebApp app, JsonObject in) {
        Map<Integer, String> status = (Map<Integer, String>) app.state.get("villagers.status");
        JsonObject o = new JsonObject();
        if (in.has("plot") && in.has("status")) {
            String s = in.get("status").getAsString();
            if (!s.equals("building") && !s.equals("built")) return AurenApi.error(400, "bad_request", "status");
            status.put(in.get("plot").getAsInt(), s);
            o.addProperty("result", s);
            return AurenApi.ok(o);
        }
        if (!in.has("town")) return AurenApi.error(400, "bad_request", "town");
        JsonArray plots = new JsonArray();
        JsonArray plan = ((Map<String, JsonArray>) app.state.get("villagers.plans")).get(in.get("town").getAsString());
        if (plan != null) {
            for (JsonElement e : plan) {
                if (!status.containsKey(e.getAsJsonObject().get("plot").getAsInt())) plots.add(e);
            }
        }
        o.add("plots", plots);
        return AurenApi.ok(o);
    }
}
