/* Stand-in for the auren web app's /api/mc/deed and /api/mc/legacy endpoints that year and laf post to (deeds: mummers, relics found; legacy: funerals, runestones), kept in app.state. */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * What the site keeps of deeds and legacies, under {@code app.state}: {@code "deeds"} is a JSON array of
 * the deed bodies taken (one per character, kind and key: a repeated deed is answered but not kept
 * twice), {@code "legacy"} a JSON array of every funeral and runestone posted. Both routes need the
 * same auth as the core part's ({@link AurenApi#guarded}).
 */
public final class BlotYearLafApi {
    private BlotYearLafApi() {}

    public static void install(WebApp app) {
        app.state.putIfAbsent("deeds", new JsonArray());
        app.state.putIfAbsent("legacy", new JsonArray());
        app.route("POST", "/api/mc/deed", r -> AurenApi.guarded(app, r, () -> deed(app, r.json())));
        app.route("POST", "/api/mc/legacy", r -> AurenApi.guarded(app, r, () -> legacy(app, r.json())));
    }

    /** A deed {mc_uuid, character_id, kind, key}: kept once per character, kind and key. */
    private static WebApp.Response deed(WebApp app, JsonObject in) {
        if (!in.has("character_id") || !in.has("kind")) return AurenApi.error(400, "bad_deed", null);
        JsonArray deeds = (JsonArray) app.state.get("deeds");
        String id = id(in);
        boolean known = false;
        for (var d : deeds) known |= id(d.getAsJsonObject()).equals(id);
        if (!known) deeds.add(in);
        JsonObject out = new JsonObject();
        out.addProperty("recorded", !known);
        return AurenApi.ok(out);
    }

    /** A funeral or a runestone {action, ..., mc_uuid, character_id}. */
    private static WebApp.Response legacy(WebApp app, JsonObject in) {
        String action = in.has("action") ? in.get("action").getAsString() : "";
        if (!action.equals("funeral") && !action.equals("runestone")) {
            return AurenApi.error(400, "bad_action", action);
        }
        ((JsonArray) app.state.get("legacy")).add(in);
        return AurenApi.ok(new JsonObject());
    }

    private static String id(JsonObject o) {
        return o.get("character_id") + "|" + o.get("kind") + "|" + o.get("key");
    }
}
