/* Stand-in for the auren web app's wiht and galdor endpoints (/api/mc/wiht reports, /api/mc/soul): keeps what is posted in app.state. */
package webapp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;

/**
 * What the site holds for the wihts and the galdor souls:
 * <ul>
 * <li>{@code app.state "wiht.reports"}: every wiht report as posted ({@code kind} hunt, taken, omen or selkie_wed,
 * with {@code mc_uuid} and {@code character_id} when a player is named), oldest first;</li>
 * <li>{@code app.state "galdor.souls"}: character id → the soul last shown ({@code lineage}, {@code patron} once
 * revealed), as the character page would show it.</li>
 * </ul>
 * Both routes take the same auth as auren's own (see {@link AurenApi#refused}).
 */
public final class WihtGaldorApi {
    private WihtGaldorApi() {}

    public static void install(WebApp app) {
        List<JsonObject> reports = new CopyOnWriteArrayList<>();
        Map<String, JsonObject> souls = new ConcurrentHashMap<>();
        app.state.put("wiht.reports", reports);
        app.state.put("galdor.souls", souls);
        app.route("POST", "/api/mc/wiht", r -> AurenApi.guarded(app, r, () -> {
            JsonObject in = r.json();
            if (!in.has("kind")) return AurenApi.error(400, "missing_kind", null);
            reports.add(in);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            return AurenApi.ok(out);
        }));
        app.route("POST", "/api/mc/soul", r -> AurenApi.guarded(app, r, () -> {
            JsonObject in = r.json();
            if (!in.has("character_id") || in.get("character_id").isJsonNull()) {
                return AurenApi.error(400, "missing_character", null);
            }
            JsonObject soul = new JsonObject();
            if (in.has("lineage")) soul.add("lineage", in.get("lineage"));
            if (in.has("patron")) soul.add("patron", in.get("patron"));
            souls.put(in.get("character_id").getAsString(), soul);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            return AurenApi.ok(out);
        }));
    }
}
