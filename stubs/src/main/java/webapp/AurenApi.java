/* Stand-in for the auren web app's /api/mc endpoints of the core part (link, roster, presence, census, look, kin, purse, pages, skins) and the realm feed, answered from app.state. */
package webapp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * What the site holds for the auren mod, kept as JSON under {@code app.state.get("auren")} (see {@link #root}):
 * accounts with their linked Minecraft UUID and characters, link codes, presence, census options, kin, purses,
 * letters and journals, and the realm feed; skin pictures by hash under {@code "auren.skins"}.
 *
 * <p>Every /api/mc request must carry the bearer token {@code app.state "auren.token"} (default {@link #TOKEN}),
 * and, when {@code "auren.secret"} is set, a valid fresh X-Auren signature; without a bearer header the signature
 * alone admits. The world and realm parts call {@link #refused} for their own /api/mc routes.
 */
public final class AurenApi {
    /** The bearer token a fresh stand-in accepts; a run's auren-common.toml sets apiToken to it. */
    public static final String TOKEN = "auren-dev-token";

    private AurenApi() {}

    public static void install(WebApp app) {
        app.state.putIfAbsent("auren.token", TOKEN);
        app.state.putIfAbsent("auren.secret", "");
        app.state.putIfAbsent("auren.skins", new ConcurrentHashMap<String, byte[]>());
        app.state.putIfAbsent("auren", seed());
        app.route("GET", "/api/mc/health", r -> guarded(app, r, () -> ok(new JsonObject())));
        app.route("POST", "/api/mc/link/claim", r -> guarded(app, r, () -> claim(app, r.json())));
        app.route("GET", "/api/mc/characters", r -> guarded(app, r, () -> characters(app, r.param("mc_uuid"))));
        app.route("POST", "/api/mc/presence", r -> guarded(app, r, () -> presence(app, r.json())));
        app.route("GET", "/api/mc/census/house", r -> guarded(app, r, () -> house(app, r.param("name"))));
        app.route("GET", "/api/mc/census", r -> guarded(app, r, () -> censusOptions(app, r.param("mc_uuid"))));
        app.route("POST", "/api/mc/census", r -> guarded(app, r, () -> censusEnter(app, r.json())));
        app.route("POST", "/api/mc/look", r -> guarded(app, r, () -> look(app, r.json())));
        app.route("GET", "/api/mc/kin", r -> guarded(app, r, () -> kinState(app, r.param("mc_uuid"), r.param("character_id"))));
        app.route("POST", "/api/mc/kin", r -> guarded(app, r, () -> kinAct(app, r.json())));
        app.route("POST", "/api/mc/reward", r -> guarded(app, r, () -> purse(app, r.json(), 1)));
        app.route("POST", "/api/mc/charge", r -> guarded(app, r, () -> purse(app, r.json(), -1)));
        app.route("POST", "/api/mc/pages", r -> guarded(app, r, () -> pages(app, r.json())));
        app.route("GET", "/api/skins/hash/", r -> skin(app, r.path()));
        app.route("GET", "/api/realm", r -> realm(app));
    }

    /* ---- auth, shared with the other parts' routes ---- */

    /** Null when the request may pass; otherwise the 401 to answer with. */
    static WebApp.Response refused(WebApp app, WebApp.Request r) {
        String token = String.valueOf(app.state.getOrDefault("auren.token", ""));
        String secret = String.valueOf(app.state.getOrDefault("auren.secret", ""));
        if (!secret.isEmpty()) {
            if (!WebApp.signedBy(r, secret) || !fresh(app, r)) return error(401, "bad_signature", null);
            if (r.bearer() == null) return null;
        }
        return !token.isEmpty() && token.equals(r.bearer()) ? null : error(401, "unauthorized", null);
    }

    /** A signature is good once, within five minutes of its timestamp. */
    @SuppressWarnings("unchecked")
    private static boolean fresh(WebApp app, WebApp.Request r) {
        long ts;
        try {
            ts = Long.parseLong(r.header("X-Auren-Ts"));
        } catch (NumberFormatException e) {
            return false;
        }
        Set<String> seen = (Set<String>) app.state.computeIfAbsent("auren.nonces", k -> ConcurrentHashMap.newKeySet());
        return Math.abs(System.currentTimeMillis() / 1000 - ts) <= 300 && seen.add(r.header("X-Auren-Nonce"));
    }

    interface Answer {
        WebApp.Response get() throws Exception;
    }

    /** Checks auth, then answers under the state's lock. */
    static WebApp.Response guarded(WebApp app, WebApp.Request r, Answer answer) throws Exception {
        WebApp.Response no = refused(app, r);
        if (no != null) return no;
        synchronized (root(app)) {
            return answer.get();
        }
    }

    static WebApp.Response ok(JsonElement body) {
        return WebApp.Response.json(body);
    }

    /** A refusal as the site sends it: {@code {error, reason}}. */
    static WebApp.Response error(int status, String error, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        if (reason != null) o.addProperty("reason", reason);
        return WebApp.Response.json(status, o);
    }

    /* ---- the held state ---- */

    /** Everything the site holds for auren. */
    public static JsonObject root(WebApp app) {
        return (JsonObject) app.state.get("auren");
    }

    /** A fresh site: no accounts, a few census choices, a summer feed. */
    private static JsonObject seed() {
        JsonObject o = JsonParser.parseString("""
                {"accounts": {}, "codes": {}, "presence": {}, "purses": {}, "paid": {}, "letters": [], "journals": {},
                 "kin": {}, "asks": [], "next": 1,
                 "census": {"cap": 3, "colours": ["#8A2B2B", "#2B4A8A", "#3C6E3C", "#C9A227"],
                   "races": [{"key": "human", "name": "Human", "gloss": "mann", "note": "", "traits": ""},
                             {"key": "elf", "name": "Elf", "gloss": "ylfe", "note": "", "traits": "sees in the dark"}],
                   "towns": [{"name": "Wicham", "region": "the Downs", "forsaken": false, "note": ""},
                             {"name": "Ealdburh", "region": "the Fens", "forsaken": false, "note": ""}]},
                 "realm": {"season": {"name": "summer", "day": 1, "days": 7}, "pack": {"version": "1"}, "notice": "",
                   "chronicle": {"title": ""}, "crown": {"event": "", "in_seconds": 0}}}
                """).getAsJsonObject();
        return o;
    }

    /** Adds an account (and returns it), for a run or a test to seed. */
    public static JsonObject account(WebApp app, String accountId, String displayName) {
        JsonObject a = new JsonObject();
        a.addProperty("account_id", accountId);
        a.addProperty("display_name", displayName);
        a.add("mc_uuid", JsonNull.INSTANCE);
        a.add("characters", new JsonArray());
        synchronized (root(app)) {
            root(app).getAsJsonObject("accounts").add(accountId, a);
        }
        return a;
    }

    /** Issues a link code for an account. */
    public static void code(WebApp app, String code, String accountId) {
        synchronized (root(app)) {
            root(app).getAsJsonObject("codes").addProperty(code, accountId);
        }
    }

    /** Adds a living character of a house (created when new) to an account, and returns it. */
    public static JsonObject character(WebApp app, JsonObject account, String id, String name, String houseName) {
        synchronized (root(app)) {
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("name", name);
            c.addProperty("race", "human");
            c.addProperty("status", "living");
            if (houseName != null) c.add("house", houseOf(app, houseName, "Wicham", "#8A2B2B"));
            account.getAsJsonArray("characters").add(c);
            return c;
        }
    }

    private static String next(WebApp app, String prefix) {
        JsonObject root = root(app);
        int n = root.get("next").getAsInt();
        root.addProperty("next", n + 1);
        return prefix + n;
    }

    private static JsonObject accountOf(WebApp app, String mcUuid) {
        if (mcUuid == null) return null;
        for (Map.Entry<String, JsonElement> e : root(app).getAsJsonObject("accounts").entrySet()) {
            JsonElement linked = e.getValue().getAsJsonObject().get("mc_uuid");
            if (linked != null && !linked.isJsonNull() && linked.getAsString().equals(mcUuid)) return e.getValue().getAsJsonObject();
        }
        return null;
    }

    private static JsonObject characterOf(JsonObject account, String id) {
        if (account == null || id == null) return null;
        for (JsonElement c : account.getAsJsonArray("characters")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    /** Every character of every account, the dead too. */
    private static Iterable<JsonObject> everyone(WebApp app) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : root(app).getAsJsonObject("accounts").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonObject().getAsJsonArray("characters")) out.add(c.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject byId(WebApp app, String id) {
        for (JsonObject c : everyone(app)) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    private static boolean living(JsonObject c) {
        return "living".equals(str(c, "status"));
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** The standing house of that name, or a new one. */
    private static JsonObject houseOf(WebApp app, String name, String town, String colour) {
        for (JsonObject c : everyone(app)) {
            JsonObject h = c.getAsJsonObject("house");
            if (h != null && str(h, "name").equalsIgnoreCase(name)) return h.deepCopy();
        }
        JsonObject h = new JsonObject();
        h.addProperty("id", next(app, "h"));
        h.addProperty("name", name);
        h.addProperty("colour", colour);
        h.addProperty("origin_town", town);
        return h;
    }

    /* ---- linking and the roster ---- */

    private static WebApp.Response claim(WebApp app, JsonObject in) {
        String code = str(in, "code");
        if (str(in, "mc_username").isEmpty()) return error(400, "bad_name", null);
        JsonElement to = root(app).getAsJsonObject("codes").remove(code);
        JsonObject account = to == null ? null : root(app).getAsJsonObject("accounts").getAsJsonObject(to.getAsString());
        if (account == null) return error(404, "invalid_code", null);
        account.addProperty("mc_uuid", str(in, "mc_uuid"));
        JsonObject out = new JsonObject();
        out.addProperty("account_id", str(account, "account_id"));
        out.addProperty("display_name", str(account, "display_name"));
        return ok(out);
    }

    private static WebApp.Response characters(WebApp app, String mcUuid) {
        JsonObject account = accountOf(app, mcUuid);
        if (account == null) return error(404, "not_linked", null);
        JsonArray alive = new JsonArray();
        for (JsonElement c : account.getAsJsonArray("characters")) if (living(c.getAsJsonObject())) alive.add(c);
        JsonObject out = new JsonObject();
        out.addProperty("account_id", str(account, "account_id"));
        out.add("characters", alive);
        return ok(out);
    }

    private static WebApp.Response presence(WebApp app, JsonObject in) {
        root(app).getAsJsonObject("presence").add(str(in, "mc_uuid"), in.get("character_id"));
        return ok(new JsonObject());
    }

    /* ---- the census ---- */

    private static WebApp.Response censusOptions(WebApp app, String mcUuid) {
        JsonObject account = accountOf(app, mcUuid);
        if (account == null) return error(404, "not_linked", null);
        JsonObject census = root(app).getAsJsonObject("census");
        JsonObject out = census.deepCopy();
        JsonArray alive = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("characters")) {
            JsonObject c = e.getAsJsonObject();
            if (!living(c)) continue;
            JsonObject soul = new JsonObject();
            soul.addProperty("id", str(c, "id"));
            soul.addProperty("name", str(c, "name"));
            soul.addProperty("house", c.has("house") ? str(c.getAsJsonObject("house"), "name") : "");
            alive.add(soul);
        }
        out.add("living", alive);
        out.add("pending", new JsonArray());
        out.addProperty("full", alive.size() >= census.get("cap").getAsInt());
        return ok(out);
    }

    private static WebApp.Response house(WebApp app, String name) {
        JsonObject out = new JsonObject();
        for (JsonObject c : everyone(app)) {
            JsonObject h = c.getAsJsonObject("house");
            if (h != null && name != null && str(h, "name").equalsIgnoreCase(name.strip())) {
                out.add("house", h.deepCopy());
                return ok(out);
            }
        }
        out.add("house", JsonNull.INSTANCE);
        return ok(out);
    }

    private static WebApp.Response censusEnter(WebApp app, JsonObject in) {
        JsonObject account = accountOf(app, str(in, "mc_uuid"));
        if (account == null) return error(404, "not_linked", null);
        String name = str(in, "name").strip();
        if (name.isEmpty()) return error(422, "refused", "a name is wanted");
        int alive = 0;
        for (JsonElement c : account.getAsJsonArray("characters")) if (living(c.getAsJsonObject())) alive++;
        if (alive >= root(app).getAsJsonObject("census").get("cap").getAsInt()) {
            return error(409, "refused", "your roll is full");
        }
        String houseName = str(in, "house").strip();
        JsonObject house = houseName.isEmpty() ? null
                : houseOf(app, houseName, str(in, "town"), str(in, "colour").isEmpty() ? "#8A2B2B" : str(in, "colour"));
        boolean petitioned = house != null && byHouse(app, house);
        String id = next(app, "c");
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("race", str(in, "race").isEmpty() ? "human" : str(in, "race"));
        c.addProperty("status", "living");
        c.addProperty("born", str(in, "town"));
        c.addProperty("trade", str(in, "craft"));
        if (house != null) c.add("house", house);
        account.getAsJsonArray("characters").add(c);
        JsonObject out = new JsonObject();
        out.addProperty("character_id", id);
        out.addProperty("house", houseName);
        out.addProperty("petitioned", petitioned);
        return ok(out);
    }

    /** Whether anyone already stands in that house. */
    private static boolean byHouse(WebApp app, JsonObject house) {
        for (JsonObject c : everyone(app)) {
            if (c.has("house") && str(c.getAsJsonObject("house"), "id").equals(str(house, "id"))) return true;
        }
        return false;
    }

    private static WebApp.Response look(WebApp app, JsonObject in) {
        JsonObject c = characterOf(accountOf(app, str(in, "mc_uuid")), str(in, "character_id"));
        if (c == null) return error(404, "not_linked", null);
        JsonObject l = new JsonObject();
        l.add("face", in.get("face"));
        l.add("hair", in.get("hair"));
        c.add("look", l);
        return ok(new JsonObject());
    }

    /* ---- kin ---- */

    private static JsonObject kinOf(WebApp app, String id) {
        JsonObject kin = root(app).getAsJsonObject("kin");
        if (!kin.has(id)) {
            JsonObject k = new JsonObject();
            k.add("children", new JsonArray());
            kin.add(id, k);
        }
        return kin.getAsJsonObject(id);
    }

    private static JsonObject who(WebApp app, String id) {
        JsonObject c = id == null ? null : byId(app, id);
        if (c == null) return null;
        JsonObject w = new JsonObject();
        w.addProperty("id", id);
        w.addProperty("name", str(c, "name"));
        w.addProperty("house", c.has("house") ? str(c.getAsJsonObject("house"), "name") : "");
        w.addProperty("played", root(app).getAsJsonObject("presence").entrySet().stream()
                .anyMatch(e -> !e.getValue().isJsonNull() && e.getValue().getAsString().equals(id)));
        return w;
    }

    private static JsonObject state(WebApp app, String id) {
        JsonObject k = kinOf(app, id);
        JsonObject s = new JsonObject();
        s.add("me", who(app, id));
        s.add("spouse", who(app, k.has("spouse") ? k.get("spouse").getAsString() : null));
        s.add("heir", who(app, k.has("heir") ? k.get("heir").getAsString() : null));
        JsonArray asked = new JsonArray(), sent = new JsonArray();
        for (JsonElement e : root(app).getAsJsonArray("asks")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject shown = new JsonObject();
            shown.addProperty("id", str(a, "id"));
            shown.addProperty("kind", str(a, "kind"));
            shown.add("from", who(app, str(a, "from")));
            shown.add("to", who(app, str(a, "to")));
            if (str(a, "to").equals(id)) asked.add(shown);
            if (str(a, "from").equals(id)) sent.add(shown);
        }
        s.add("asked", asked);
        s.add("sent", sent);
        s.add("children", k.getAsJsonArray("children").deepCopy());
        return s;
    }

    private static WebApp.Response kinState(WebApp app, String mcUuid, String characterId) {
        if (characterOf(accountOf(app, mcUuid), characterId) == null) return error(404, "not_linked", null);
        return ok(state(app, characterId));
    }

    private static WebApp.Response kinAct(WebApp app, JsonObject in) {
        JsonObject account = accountOf(app, str(in, "mc_uuid"));
        JsonObject me = characterOf(account, str(in, "character_id"));
        if (me == null) return error(404, "not_linked", null);
        String id = str(me, "id");
        JsonObject mine = kinOf(app, id);
        JsonObject done = new JsonObject();
        switch (str(in, "act")) {
            case "propose", "offer_heir" -> {
                String target = str(in, "target");
                if (byId(app, target) == null || target.equals(id)) return error(404, "refused", "nobody living answers to that");
                if (str(in, "act").equals("propose") && (mine.has("spouse") || kinOf(app, target).has("spouse"))) {
                    return error(409, "refused", "one of you is already married");
                }
                JsonObject a = new JsonObject();
                a.addProperty("id", next(app, "a"));
                a.addProperty("kind", str(in, "act").equals("propose") ? "marriage" : "heir");
                a.addProperty("from", id);
                a.addProperty("to", target);
                root(app).getAsJsonArray("asks").add(a);
            }
            case "answer_marriage", "answer_heir" -> {
                JsonObject ask = null;
                JsonArray asks = root(app).getAsJsonArray("asks");
                for (int i = 0; i < asks.size(); i++) {
                    JsonObject a = asks.get(i).getAsJsonObject();
                    if (str(a, "id").equals(str(in, "id")) && str(a, "to").equals(id)) ask = asks.remove(i).getAsJsonObject();
                }
                if (ask == null) return error(404, "refused", "that was never asked of you");
                if (in.has("accept") && in.get("accept").getAsBoolean()) {
                    if (str(ask, "kind").equals("marriage")) {
                        mine.addProperty("spouse", str(ask, "from"));
                        kinOf(app, str(ask, "from")).addProperty("spouse", id);
                    } else {
                        kinOf(app, str(ask, "from")).addProperty("heir", id);
                    }
                }
            }
            case "child" -> {
                if (!mine.has("spouse")) return error(409, "refused", "you have no spouse");
                String other = mine.get("spouse").getAsString();
                JsonObject child = new JsonObject();
                child.addProperty("id", next(app, "k"));
                child.addProperty("name", str(in, "name"));
                child.addProperty("grown", false);
                child.addProperty("hours_left", 72);
                child.addProperty("other", str(byId(app, other), "name"));
                mine.getAsJsonArray("children").add(child);
                JsonObject theirs = child.deepCopy();
                theirs.addProperty("other", str(me, "name"));
                kinOf(app, other).getAsJsonArray("children").add(theirs);
            }
            case "succeed_child", "succeed_heir" -> {
                String heirId;
                if (str(in, "act").equals("succeed_heir")) {
                    if (!mine.has("heir")) return error(409, "refused", "you have named no heir");
                    heirId = mine.get("heir").getAsString();
                } else {
                    JsonObject child = null;
                    for (JsonElement e : mine.getAsJsonArray("children")) {
                        if (str(e.getAsJsonObject(), "id").equals(str(in, "child"))) child = e.getAsJsonObject();
                    }
                    if (child == null) return error(404, "refused", "no such child");
                    if (!child.get("grown").getAsBoolean()) return error(409, "refused", "the child is not yet grown");
                    heirId = str(child, "id");
                    if (characterOf(account, heirId) == null) {
                        JsonObject c = new JsonObject();
                        c.addProperty("id", heirId);
                        c.addProperty("name", str(child, "name"));
                        c.addProperty("race", str(me, "race"));
                        c.addProperty("status", "living");
                        if (me.has("house")) c.add("house", me.getAsJsonObject("house").deepCopy());
                        account.getAsJsonArray("characters").add(c);
                    }
                }
                me.addProperty("status", "dead");
                me.addProperty("epitaph", str(in, "epitaph"));
                int n = mine.has("successions") ? mine.get("successions").getAsInt() + 1 : 1;
                kinOf(app, heirId).addProperty("successions", n);
                done.addProperty("heir_id", heirId);
                done.addProperty("successions", n);
            }
            default -> {
                return error(400, "refused", "no such act");
            }
        }
        done.addProperty("ok", true);
        done.add("state", state(app, id));
        return ok(done);
    }

    /* ---- purses ---- */

    /** Pays (sign 1) or charges (sign -1) the character; a key already settled is not settled twice. */
    private static WebApp.Response purse(WebApp app, JsonObject in, int sign) {
        JsonObject c = characterOf(accountOf(app, str(in, "mc_uuid")), str(in, "character_id"));
        if (c == null) return error(404, "not_linked", null);
        String id = str(c, "id");
        JsonObject purses = root(app).getAsJsonObject("purses");
        long pence = purses.has(id) ? purses.get(id).getAsLong() : 0;
        long amount = in.has("pence") ? in.get("pence").getAsLong() : 0;
        if (amount <= 0) return error(400, "bad_amount", null);
        String key = str(in, "kind") + ":" + str(in, "key");
        JsonObject paid = root(app).getAsJsonObject("paid");
        if (!str(in, "key").isEmpty() && paid.has(id + "|" + key)) {
            JsonObject out = new JsonObject();
            out.addProperty("pence", pence);
            return ok(out);
        }
        if (sign < 0 && pence < amount) return error(402, "insufficient", "the purse is too light");
        pence += sign * amount;
        purses.addProperty(id, pence);
        if (!str(in, "key").isEmpty()) paid.addProperty(id + "|" + key, true);
        JsonObject out = new JsonObject();
        out.addProperty("pence", pence);
        return ok(out);
    }

    /* ---- pages ---- */

    private static WebApp.Response pages(WebApp app, JsonObject in) {
        JsonObject me = characterOf(accountOf(app, str(in, "mc_uuid")), str(in, "character_id"));
        if (me == null) return error(404, "not_linked", null);
        String id = str(me, "id"), name = str(me, "name");
        String house = me.has("house") ? str(me.getAsJsonObject("house"), "name") : "";
        JsonArray letters = root(app).getAsJsonArray("letters");
        JsonObject journals = root(app).getAsJsonObject("journals");
        JsonObject out = new JsonObject();
        switch (str(in, "action")) {
            case "sheet" -> {
                out.addProperty("name", name);
                out.addProperty("house", house);
                out.addProperty("trade", str(me, "trade"));
                out.addProperty("born", str(me, "born"));
                JsonArray kin = new JsonArray();
                JsonObject k = kinOf(app, id);
                if (k.has("spouse")) kin.add(kinLine(str(byId(app, k.get("spouse").getAsString()), "name"), "spouse"));
                for (JsonElement child : k.getAsJsonArray("children")) kin.add(kinLine(str(child.getAsJsonObject(), "name"), "child"));
                out.add("kin", kin);
                int unread = 0;
                for (JsonElement l : letters) {
                    if (str(l.getAsJsonObject(), "to_id").equals(id) && !l.getAsJsonObject().get("read").getAsBoolean()) unread++;
                }
                out.addProperty("letters_unread", unread);
            }
            case "house" -> {
                out.addProperty("house", house);
                JsonArray members = new JsonArray();
                if (!house.isEmpty()) {
                    out.addProperty("town", str(me.getAsJsonObject("house"), "origin_town"));
                    for (JsonObject c : everyone(app)) {
                        if (!c.has("house") || !str(c.getAsJsonObject("house"), "name").equals(house)) continue;
                        JsonObject m = new JsonObject();
                        m.addProperty("name", str(c, "name"));
                        m.addProperty("status", str(c, "status"));
                        m.addProperty("trade", str(c, "trade"));
                        members.add(m);
                    }
                }
                out.add("members", members);
            }
            case "letters" -> {
                JsonArray inbox = new JsonArray(), sent = new JsonArray();
                for (JsonElement l : letters) {
                    if (str(l.getAsJsonObject(), "to_id").equals(id)) inbox.add(l);
                    if (str(l.getAsJsonObject(), "from_id").equals(id)) sent.add(l);
                }
                out.add("inbox", inbox);
                out.add("sent", sent);
            }
            case "journal" -> out.add("entries", journals.has(id) ? journals.get(id) : new JsonArray());
            case "send" -> {
                JsonObject to = null;
                for (JsonObject c : everyone(app)) {
                    if (living(c) && str(c, "name").equalsIgnoreCase(str(in, "to").strip())) to = c;
                }
                if (to == null) return error(404, "refused", "nobody living answers to that name");
                JsonObject l = new JsonObject();
                l.addProperty("id", next(app, "l"));
                l.addProperty("from", name);
                l.addProperty("from_id", id);
                l.addProperty("to", str(to, "name"));
                l.addProperty("to_id", str(to, "id"));
                l.addProperty("subject", str(in, "subject"));
                l.addProperty("body", str(in, "body"));
                l.addProperty("at", java.time.LocalDate.now().toString());
                l.addProperty("read", false);
                letters.add(l);
            }
            case "read" -> {
                for (JsonElement l : letters) {
                    JsonObject o = l.getAsJsonObject();
                    if (str(o, "id").equals(str(in, "letter_id")) && str(o, "to_id").equals(id)) o.addProperty("read", true);
                }
            }
            case "write" -> {
                if (!journals.has(id)) journals.add(id, new JsonArray());
                JsonObject e = new JsonObject();
                e.addProperty("at", java.time.LocalDate.now().toString());
                e.addProperty("body", str(in, "body"));
                e.addProperty("in", "game");
                JsonArray entries = new JsonArray();
                entries.add(e);
                entries.addAll(journals.getAsJsonArray(id));
                journals.add(id, entries);
            }
            default -> {
                return error(400, "refused", "no such page");
            }
        }
        return ok(out);
    }

    private static JsonObject kinLine(String name, String kind) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("kind", kind);
        return o;
    }

    /* ---- skins and the realm feed (public) ---- */

    @SuppressWarnings("unchecked")
    private static WebApp.Response skin(WebApp app, String path) {
        String file = path.substring("/api/skins/hash/".length());
        byte[] png = file.endsWith(".png")
                ? ((Map<String, byte[]>) app.state.get("auren.skins")).get(file.substring(0, file.length() - 4)) : null;
        return png == null ? WebApp.Response.status(404) : WebApp.Response.bytes("image/png", png);
    }

    private static WebApp.Response realm(WebApp app) {
        synchronized (root(app)) {
            JsonObject feed = root(app).getAsJsonObject("realm").deepCopy();
            long online = root(app).getAsJsonObject("presence").entrySet().stream().filter(e -> !e.getValue().isJsonNull()).count();
            JsonObject players = new JsonObject();
            players.addProperty("online", online);
            feed.add("players", players);
            return WebApp.Response.json(200, feed);
        }
    }
}
