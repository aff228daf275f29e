/* Stand-in for the auren web app's /api/mc/wending endpoint (wending's House styles, character records, syncs, world report, chronicle), answered from app.state. */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * What the site holds for wending, kept as JSON under {@code app.state.get("wending")}: {@code houses} (House id to
 * its style: startingBent, colour "#RRGGBB", glyphSet, particle, sound, optional technique), {@code characters}
 * (character id to the last synced record), {@code world} (the last world report) and {@code chronicle} (every
 * event posted, in order). One POST route takes an {@code action}: houses, character (404 for an unknown
 * character), sync, world, chronicle. Requests pass the same bearer/signature check as the core's routes.
 */
public final class WendingApi {
    private WendingApi() {}

    public static void install(WebApp app) {
        app.state.putIfAbsent("wending", seed());
        app.route("POST", "/api/mc/wending", r -> AurenApi.guarded(app, r, () -> answer(app, r.json())));
    }

    public static JsonObject root(WebApp app) {
        return (JsonObject) app.state.get("wending");
    }

    /** Two Houses' styles and nothing else. */
    private static JsonObject seed() {
        return JsonParser.parseString("""
                {"houses": {
                   "wicham": {"startingBent": "Stone", "colour": "#8A2B2B", "glyphSet": "quartered", "particle": "dust", "sound": "stone"},
                   "ealdburh": {"startingBent": "Wood", "colour": "#3C6E3C", "glyphSet": "braided", "particle": "ash", "sound": "wood"}},
                 "characters": {}, "world": {}, "chronicle": []}
                """).getAsJsonObject();
    }

    private static WebApp.Response answer(WebApp app, JsonObject in) {
        JsonObject root = root(app);
        String action = in.has("action") ? in.get("action").getAsString() : "";
        synchronized (root) {
            switch (action) {
                case "houses" -> {
                    JsonObject out = new JsonObject();
                    out.add("houses", root.getAsJsonObject("houses").deepCopy());
                    return AurenApi.ok(out);
                }
                case "character" -> {
                    JsonElement record = root.getAsJsonObject("characters").get(text(in, "character_id"));
                    return record == null ? AurenApi.error(404, "not_found", null) : AurenApi.ok(record.deepCopy());
                }
                case "sync" -> {
                    String id = text(in, "character_id");
                    if (id.isEmpty() || !in.has("revision")) return AurenApi.error(400, "bad_request", "character_id and revision");
                    JsonObject record = in.deepCopy();
                    record.remove("action");
                    record.remove("character_id");
                    root.getAsJsonObject("characters").add(id, record);
                    return AurenApi.ok(new JsonObject());
                }
                case "world" -> {
                    JsonObject world = in.deepCopy();
                    world.remove("action");
                    root.add("world", world);
                    return AurenApi.ok(new JsonObject());
                }
                case "chronicle" -> {
                    JsonArray events = in.has("events") ? in.getAsJsonArray("events") : new JsonArray();
                    root.getAsJsonArray("chronicle").addAll(events.deepCopy());
                    JsonObject out = new JsonObject();
                    out.addProperty("stored", events.size());
                    return AurenApi.ok(out);
                }
                default -> {
                    return AurenApi.error(400, "unknown_action", action);
                }
            }
        }
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }
}
