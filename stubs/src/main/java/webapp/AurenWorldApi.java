/* Stand-in for the web app's auren world endpoints: the gate (login answers, batch rechecks), war presence and live battles, gaming venues, contests. */
package webapp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What the register holds for these routes lives in {@link WebApp#state} under the keys below, so a run or a test
 * can read what was posted and set what is answered; every route first passes the core part's token and
 * signature check ({@link AurenApi#refused}):
 * <ul>
 * <li>{@code auren.gate}: mc uuid → the account's standing when it is more than linked or not ({@code state}
 * banned, suspended or slow, {@code reason}, {@code until}, {@code muted_until}, ...). Otherwise an account linked on
 * the core part's site ({@link AurenApi#root}) is allowed, and any other is given a code (kept in
 * {@code auren.gate.codes}, code → mc uuid) and reads as unlinked.</li>
 * <li>{@code auren.presence}: the last presence report.</li>
 * <li>{@code auren.battles}, {@code auren.transfers}: the battles and chunk transfers handed out; {@code auren.rounds}
 * and {@code auren.transferred} collect what the server reports back.</li>
 * <li>{@code auren.venues}: "dim x y z" → venue id of a registered gaming table.</li>
 * <li>{@code auren.contests}: {races[], bouts[]} handed out; {@code auren.results} collects finishes and bout winners.</li>
 * </ul>
 */
public final class AurenWorldApi {
    private AurenWorldApi() {}

    public static void install(WebApp app) {
        app.route("POST", "/api/mc/gate/batch", r -> guarded(app, r, () -> batch(app, r)));
        app.route("POST", "/api/mc/gate", r -> guarded(app, r, () -> gate(app, r)));
        app.route("POST", "/api/mc/battles/presence", r -> guarded(app, r, () -> {
            app.state.put("auren.presence", r.json());
            return WebApp.Response.json(new JsonObject());
        }));
        app.route("POST", "/api/mc/battles/live", r -> guarded(app, r, () -> battles(app, r)));
        app.route("POST", "/api/mc/gaming", r -> guarded(app, r, () -> gaming(app, r)));
        app.route("POST", "/api/mc/contests", r -> guarded(app, r, () -> contests(app, r)));
    }

    /** The core part's check of the bearer token and signature first (AurenApi.refused). */
    private static WebApp.Response guarded(WebApp app, WebApp.Request r, AurenApi.Answer answer) throws Exception {
        WebApp.Response no = AurenApi.refused(app, r);
        return no != null ? no : answer.get();
    }

    /** Whether the core part's site holds an account linked to this Minecraft UUID. */
    private static boolean linked(WebApp app, String uuid) {
        JsonObject root = AurenApi.root(app);
        if (root == null) return false;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("accounts").entrySet()) {
            JsonElement mc = e.getValue().getAsJsonObject().get("mc_uuid");
            if (mc != null && !mc.isJsonNull() && mc.getAsString().equals(uuid)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(WebApp app, String key) {
        return (Map<String, V>) app.state.computeIfAbsent(key, k -> new ConcurrentHashMap<String, V>());
    }

    private static JsonArray array(WebApp app, String key) {
        return (JsonArray) app.state.computeIfAbsent(key, k -> new JsonArray());
    }

    private static WebApp.Response refuse(int status, String error, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("reason", reason);
        return WebApp.Response.json(status, o);
    }

    /** The register's word on one account: its standing entry, else allowed when linked, else unlinked. */
    private static JsonObject standing(WebApp app, String uuid) {
        JsonObject entry = AurenWorldApi.<JsonObject>map(app, "auren.gate").get(uuid);
        JsonObject out = entry == null ? new JsonObject() : entry.deepCopy();
        if (!out.has("state") || "unlinked".equals(out.get("state").getAsString()) || "allowed".equals(out.get("state").getAsString())) {
            out.addProperty("state", linked(app, uuid) ? "allowed" : "unlinked");
        }
        return out;
    }

    /** One login: the account's standing; one not linked yet gets a fresh code to type on the site. */
    private static WebApp.Response gate(WebApp app, WebApp.Request r) {
        JsonObject in = r.json();
        if (!in.has("mc_uuid")) return refuse(400, "bad_request", "mc_uuid is required");
        String uuid = UUID.fromString(in.get("mc_uuid").getAsString()).toString();
        JsonObject out = standing(app, uuid);
        if ("unlinked".equals(out.get("state").getAsString())) {
            String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            map(app, "auren.gate.codes").put(code, uuid);
            out.addProperty("state", "code");
            out.addProperty("code", code);
            out.addProperty("expires_at", java.time.Instant.now().plusSeconds(300).toString());
        }
        return WebApp.Response.json(out);
    }

    /** Every online account at once, as the register holds it. */
    private static WebApp.Response batch(WebApp app, WebApp.Request r) {
        JsonArray players = new JsonArray();
        for (JsonElement e : r.json().getAsJsonArray("mc_uuids")) {
            JsonObject o = standing(app, e.getAsString());
            o.addProperty("mc_uuid", e.getAsString());
            players.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("players", players);
        return WebApp.Response.json(out);
    }

    /** The live battles bridge: the muster, round reports, chunk transfers and their outcomes. */
    private static WebApp.Response battles(WebApp app, WebApp.Request r) {
        JsonObject in = r.json();
        String action = in.has("action") ? in.get("action").getAsString() : "";
        JsonObject out = new JsonObject();
        switch (action) {
            case "battles" -> out.add("battles", array(app, "auren.battles"));
            case "round" -> {
                String battle = in.get("battle").getAsString();
                JsonObject held = null;
                for (JsonElement e : array(app, "auren.battles")) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(battle)) held = e.getAsJsonObject();
                }
                if (held == null) return refuse(409, "not_current", "not current");
                array(app, "auren.rounds").add(in);
                held.addProperty("minute", in.get("minute").getAsInt() + 1);
            }
            case "transfers" -> out.add("transfers", array(app, "auren.transfers"));
            case "transferred" -> {
                array(app, "auren.transferred").add(in);
                JsonArray jobs = array(app, "auren.transfers");
                for (int i = jobs.size() - 1; i >= 0; i--) {
                    if (jobs.get(i).getAsJsonObject().get("id").getAsString().equals(in.get("id").getAsString())) jobs.remove(i);
                }
            }
            default -> { return refuse(400, "bad_action", "unknown action " + action); }
        }
        return WebApp.Response.json(out);
    }

    /** A gaming table: registering one makes a venue; asking at an unregistered table is refused. */
    private static WebApp.Response gaming(WebApp app, WebApp.Request r) {
        JsonObject in = r.json();
        String where = in.get("dim").getAsString() + " " + in.get("x").getAsInt() + " "
                + in.get("y").getAsInt() + " " + in.get("z").getAsInt();
        Map<String, String> venues = map(app, "auren.venues");
        String venue = venues.get(where);
        if (venue == null) {
            if (!in.get("register").getAsBoolean()) {
                return refuse(404, "no_venue", "This table is not in the town books. Register it with /gaming register.");
            }
            venue = String.valueOf(venues.size() + 1);
            venues.put(where, venue);
        }
        JsonObject out = new JsonObject();
        out.addProperty("venue", venue);
        return WebApp.Response.json(out);
    }

    /** Contests: the list handed out, and the finishes and bout winners reported back. */
    private static WebApp.Response contests(WebApp app, WebApp.Request r) {
        JsonObject in = r.json();
        String action = in.has("action") ? in.get("action").getAsString() : "";
        if (action.equals("list")) {
            JsonObject held = (JsonObject) app.state.computeIfAbsent("auren.contests", k -> {
                JsonObject o = new JsonObject();
                o.add("races", new JsonArray());
                o.add("bouts", new JsonArray());
                return o;
            });
            return WebApp.Response.json(held);
        }
        if (!action.equals("finish") && !action.equals("bout")) {
            return refuse(400, "bad_action", "unknown action " + action);
        }
        // A new array each time, so a reader on another thread never sees one being added to.
        JsonArray results = array(app, "auren.results").deepCopy();
        results.add(in);
        app.state.put("auren.results", results);
        return WebApp.Response.json(new JsonObject());
    }
}
