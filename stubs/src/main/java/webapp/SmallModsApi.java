/* Stand-in for the web app's /api/mc endpoints of the small mods: Crown law (dom, wund), the engine report (dom) and deeds (eard), answered from app.state. */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * What the site holds for these routes, as JSON under {@code app.state.get("law")} (see {@link #law}):
 * <ul>
 * <li>{@code characters}: character id → standing {@code {wanted, bounty, held, stocks?, exile?, writs[], crimes[],
 * doomed?}}; a run or a test sets sentences, writs and {@code doomed} (the next death is permanent) here.</li>
 * <li>{@code cases}: case id → {@code {kind, text, votes{character: aye|nay}}}; {@code wars}: the sanctioned Holm wars.</li>
 * <li>{@code oaths}, {@code breaches}, {@code lore}, {@code deaths}: what the server reported, oldest first;
 * {@code freemen}: island → the last census count; {@code bounty}: pence a crime adds to the bounty.</li>
 * </ul>
 * {@code app.state "engines"} keeps the engine reports and {@code "deeds"} the deeds, oldest first. Every route
 * needs the auren auth of {@link AurenApi#refused}.
 */
public final class SmallModsApi {
    private SmallModsApi() {}

    public static void install(WebApp app) {
        app.state.putIfAbsent("law", JsonParser.parseString("""
                {"characters": {}, "cases": {}, "wars": [], "oaths": [], "breaches": [], "lore": [], "deaths": [],
                 "freemen": {}, "bounty": 100, "next": 1}
                """).getAsJsonObject());
        app.state.putIfAbsent("engines", new JsonArray());
        app.state.putIfAbsent("deeds", new JsonArray());
        app.route("POST", "/api/mc/law", r -> AurenApi.guarded(app, r, () -> law(app, r.json())));
        app.route("POST", "/api/mc/engines", r -> AurenApi.guarded(app, r, () -> {
            ((JsonArray) app.state.get("engines")).add(r.json());
            return AurenApi.ok(new JsonObject());
        }));
        app.route("POST", "/api/mc/deed", r -> AurenApi.guarded(app, r, () -> {
            ((JsonArray) app.state.get("deeds")).add(r.json());
            return AurenApi.ok(new JsonObject());
        }));
    }

    /** Everything the site holds for Crown law. */
    public static JsonObject law(WebApp app) {
        return (JsonObject) app.state.get("law");
    }

    /** A character's standing, made on first mention. */
    public static JsonObject standing(WebApp app, String characterId) {
        JsonObject all = law(app).getAsJsonObject("characters");
        if (!all.has(characterId)) {
            JsonObject s = new JsonObject();
            s.addProperty("wanted", false);
            s.addProperty("bounty", 0);
            s.addProperty("held", false);
            s.add("writs", new JsonArray());
            s.add("crimes", new JsonArray());
            all.add(characterId, s);
        }
        return all.getAsJsonObject(characterId);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static WebApp.Response law(WebApp app, JsonObject in) {
        JsonObject law = law(app);
        String action = str(in, "action");
        String character = str(in, "character_id");
        if (action == null) return AurenApi.error(400, "no_action", null);
        switch (action) {
            case "state" -> {
                if (character == null) return AurenApi.error(404, "no_character", null);
                return AurenApi.ok(standing(app, character));
            }
            case "crime" -> {
                if (character == null) return AurenApi.error(404, "no_character", null);
                JsonObject s = standing(app, character);
                in.addProperty("id", law.get("next").getAsLong());
                law.addProperty("next", law.get("next").getAsLong() + 1);
                s.getAsJsonArray("crimes").add(in);
                s.addProperty("wanted", true);
                s.addProperty("bounty", s.get("bounty").getAsLong() + law.get("bounty").getAsLong());
                return AurenApi.ok(s);
            }
            case "fetter" -> {
                String target = str(in, "target_id");
                if (target == null) return AurenApi.error(404, "no_character", null);
                JsonObject s = standing(app, target);
                if (!s.get("wanted").getAsBoolean() || s.get("held").getAsBoolean()) {
                    return AurenApi.error(409, "not_wanted", null);
                }
                long pence = s.get("bounty").getAsLong();
                s.addProperty("held", true);
                s.addProperty("wanted", false);
                s.addProperty("bounty", 0);
                JsonObject out = new JsonObject();
                out.addProperty("pence", pence);
                return AurenApi.ok(out);
            }
            case "case" -> {
                JsonObject c = law.getAsJsonObject("cases").getAsJsonObject(str(in, "case_id"));
                return c == null ? AurenApi.error(404, "no_case", null) : AurenApi.ok(c);
            }
            case "vote" -> {
                JsonObject c = law.getAsJsonObject("cases").getAsJsonObject(str(in, "case_id"));
                if (c == null) return AurenApi.error(404, "no_case", null);
                if (character == null) return AurenApi.error(404, "no_character", null);
                if (!c.has("votes")) c.add("votes", new JsonObject());
                c.getAsJsonObject("votes").addProperty(character, str(in, "vote"));
                return AurenApi.ok(c);
            }
            case "freemen" -> {
                law.getAsJsonObject("freemen").add(str(in, "island"), in.get("count"));
                return AurenApi.ok(new JsonObject());
            }
            case "holm" -> {
                JsonObject out = new JsonObject();
                out.add("wars", law.get("wars"));
                return AurenApi.ok(out);
            }
            case "oath", "breach", "lore" -> {
                law.getAsJsonArray(action.equals("oath") ? "oaths" : action.equals("breach") ? "breaches" : "lore").add(in);
                return AurenApi.ok(new JsonObject());
            }
            case "death" -> {
                law.getAsJsonArray("deaths").add(in);
                JsonObject s = character == null ? null : standing(app, character);
                boolean permanent = s != null && s.has("doomed") && s.get("doomed").getAsBoolean();
                if (permanent) dead(app, character);
                JsonObject out = new JsonObject();
                out.addProperty("permanent", permanent);
                return AurenApi.ok(out);
            }
            default -> {
                return AurenApi.error(400, "unknown_action", action);
            }
        }
    }

    /** A permanent death: the character's status on its account becomes dead. */
    private static void dead(WebApp app, String character) {
        for (Map.Entry<String, JsonElement> a : AurenApi.root(app).getAsJsonObject("accounts").entrySet()) {
            for (JsonElement c : a.getValue().getAsJsonObject().getAsJsonArray("characters")) {
                JsonObject o = c.getAsJsonObject();
                if (character.equals(str(o, "id"))) o.addProperty("status", "dead");
            }
        }
    }
}
