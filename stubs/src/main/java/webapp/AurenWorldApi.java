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
 * can read what was posted and set what is answered:
 * <ul>
 * <li>{@code auren.gate}: mc uuid → the account's answer ({@code state}, {@code reason}, {@code until},
 * {@code muted_until}, ...). An account the register has never seen is given a link code and reads as unlinked
 * until its entry's state is set to {@code allowed}.</li>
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
        app.route("POST", "/api/mc/gate/batch", r -> batch(app, r));
        app.route("POST", "/api/mc/gate", r -> gate(app, r));
        app.route("POST", "/api/mc/battles/presence", r -> {
            app.state.put("auren.presence", r.json());
            return WebApp.Response.json(new JsonObject());
        });
        app.route("POST", "/api/mc/battles/live", r -> battles(app, r));
        app.route("POST", "/api/mc/gaming", r -> gaming(app, r));
        app.route("POST", "/api/mc/contests", r -> contests(app, r));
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

    /** One login: the account's answer; a new account gets a fresh code and waits unlinked. */
    private static WebApp.Response gate(WebApp app, WebApp.Request r) {
        JsonObject in = r.json();
        if (!in.has("mc_uuid")) return refuse(400, "bad_request", "mc_uuid is required");
        String uuid = UUID.fromString(in.get("mc_uuid").getAsString()).toString();
        Map<String, JsonObject> accounts = map(app, "auren.gate");
        JsonObject account = accounts.computeIfAbsent(uuid, k -> {
            JsonObject o = new JsonObject();
            o.addProperty("state", "unlinked");
            o.addProperty("mc_name", in.has("mc_name") ? in.get("mc_name").getAsString() : "");
            return o;
        });
        JsonObject out = account.deepCopy();
        if ("unlinked".equals(account.get("state").getAsString())) {
            String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            account.addProperty("code", code);
            out.addProperty("state", "code");
            out.addProperty("code", code);
            out.addProperty("expires_at", java.time.Instant.now().plusSeconds(300).toString());
        }
        return WebApp.Response.json(out);
    }

    /** Every online account at once, as the register holds it; unknown accounts are left out. */
    private static WebApp.Response batch(WebApp app, WebApp.Request r) {
        Map<String, JsonObject> accounts = map(app, "auren.gate");
        JsonArray players = new JsonArray();
        for (JsonElement e : r.json().getAsJsonArray("mc_uuids")) {
            JsonObject account = accounts.get(e.getAsString());
            if (account == null) continue;
            JsonObject o = account.deepCopy();
            o.remove("code");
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
        array(app, "auren.results").add(in);
        return WebApp.Response.json(new JsonObject());
    }
}
