/* Stand-in for the web app's railway control endpoint (POST /api/mc/railway) that the trains mod polls over https. */
package webapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each poll carries the railway snapshot, the result of the last command and the parcel events. The
 * endpoint checks the request's signature (HMAC-SHA256 under the shared secret, read like the mod
 * reads it from the AUREN_RAILWAY_SECRET environment variable), refuses a stale timestamp or a
 * nonce seen before, and keeps what was posted in {@link WebApp#state}: "railway.snapshot",
 * "railway.results" and "railway.parcels". It answers {payload, signature}, the signature an HMAC
 * over the request's nonce, a newline and the payload. The payload hands out the oldest command
 * waiting in "railway.commands" (see {@link #queue}), acknowledges the parcel events it took and
 * passes on the orders waiting in "railway.pack".
 */
public final class RailwayApi {
    /** How far, in seconds, a request's timestamp may be from now. */
    static final long SKEW = 300;

    private RailwayApi() {}

    public static void install(WebApp app) {
        app.state.put("railway.commands", new ConcurrentLinkedQueue<JsonObject>());
        app.state.put("railway.pack", new ConcurrentLinkedQueue<JsonObject>());
        app.state.put("railway.results", new JsonArray());
        app.state.put("railway.parcels", new JsonArray());
        app.state.put("railway.nonces", ConcurrentHashMap.newKeySet());
        app.route("POST", "/api/mc/railway", r -> poll(app, r));
    }

    /** Holds a command (the mod's ControlProtocol fields) to hand out with the next answer. */
    @SuppressWarnings("unchecked")
    public static void queue(WebApp app, String key, JsonObject value) {
        ((Queue<JsonObject>) app.state.get(key)).add(value);
    }

    @SuppressWarnings("unchecked")
    private static WebApp.Response poll(WebApp app, WebApp.Request r) {
        String secret = System.getenv("AUREN_RAILWAY_SECRET");
        if (secret == null || secret.length() < 32)
            return WebApp.Response.status(503);
        if (!r.path().equals("/api/mc/railway") || r.query() != null)
            return WebApp.Response.status(404);
        String ts = r.header("X-Auren-Ts"), nonce = r.header("X-Auren-Nonce");
        if (!WebApp.signedBy(r, secret) || !ts.matches("\\d{1,12}")
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > SKEW
                || !((Set<String>) app.state.get("railway.nonces")).add(nonce))
            return WebApp.Response.status(401);
        JsonObject body = r.json();
        app.state.put("railway.snapshot", body.getAsJsonObject("snapshot"));
        JsonArray results = (JsonArray) app.state.get("railway.results");
        synchronized (results) {
            if (body.has("result") && !results.contains(body.get("result")))
                results.add(body.get("result"));
        }
        JsonArray events = body.has("parcels") ? body.getAsJsonArray("parcels") : new JsonArray();
        JsonArray kept = (JsonArray) app.state.get("railway.parcels");
        synchronized (kept) {
            kept.addAll(events);
        }
        JsonObject payload = new JsonObject();
        JsonObject command = ((Queue<JsonObject>) app.state.get("railway.commands")).poll();
        if (command != null)
            payload.add("command", command);
        JsonObject parcels = new JsonObject();
        parcels.addProperty("ack", events.size());
        JsonArray pack = new JsonArray();
        Queue<JsonObject> orders = (Queue<JsonObject>) app.state.get("railway.pack");
        for (JsonObject order; (order = orders.poll()) != null; )
            pack.add(order);
        parcels.add("pack", pack);
        payload.add("parcels", parcels);
        String text = payload.toString();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("payload", text);
        envelope.addProperty("signature", WebApp.hmac(secret, nonce + "\n" + text));
        return WebApp.Response.json(envelope);
    }
}
