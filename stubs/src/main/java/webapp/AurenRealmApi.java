/* Stand-in for the web app's auren realm endpoints (land, market, merchant, bank, aedre, succession, freight, charters): keeps what is posted in one Books object and answers from it. */
package webapp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * The realm's books, under {@code app.state.get("realm")}: land plots and grants, shops, rent credit,
 * market orders and claims, purses, merchants' wares, ǣdre lines, successions, depots and shipments,
 * charter surveys and jobs. Tests fill them and read them back; the endpoints keep them as the web
 * app would. Field names on the wire are snake_case, as the mod's Gson writes and reads them.
 */
public final class AurenRealmApi {
    /** Coin worths in pence, as the bank block counts them. */
    static final Map<String, Integer> COINS = Map.of("sun", 4096, "crown", 512, "cog", 64, "sprocket", 16, "bevel", 8, "spur", 1);

    private AurenRealmApi() {
    }

    public static void install(WebApp app) {
        Books b = new Books(app);
        app.state.put("realm", b);
        app.route("POST", "/api/mc/land", r -> AurenApi.guarded(app, r, () -> b.land(r.json())));
        app.route("POST", "/api/mc/market/claim", r -> AurenApi.guarded(app, r, () -> b.claim(r.json())));
        app.route("POST", "/api/mc/market/reconcile", r -> AurenApi.guarded(app, r, () -> b.reconcile(r.json())));
        app.route("POST", "/api/mc/market/sell", r -> AurenApi.guarded(app, r, () -> b.sell(r.json())));
        app.route("POST", "/api/mc/market/merchant", r -> AurenApi.guarded(app, r, () -> b.merchant(r.json())));
        app.route("POST", "/api/mc/market/bank", r -> AurenApi.guarded(app, r, () -> b.bank(r.json())));
        app.route(null, "/api/mc/aedre", r -> AurenApi.guarded(app, r, () -> b.aedre(r.method().equals("POST") ? r.json() : null)));
        app.route("POST", "/api/mc/succession", r -> AurenApi.guarded(app, r, () -> b.succession(r.json())));
        app.route("POST", "/api/mc/freight", r -> AurenApi.guarded(app, r, () -> b.freight(r.json())));
        app.route("POST", "/api/mc/charters", r -> AurenApi.guarded(app, r, () -> b.charters(r.json())));
    }

    static WebApp.Response ok(JsonObject body) {
        return WebApp.Response.json(body);
    }

    static WebApp.Response refuse(int status, String error, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("reason", reason);
        return WebApp.Response.json(status, o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add((String) kv[i], e);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean z) o.addProperty((String) kv[i], z);
            else if (v == null) o.add((String) kv[i], JsonNull.INSTANCE);
            else o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    /** What the realm's web app holds; purses are the site's own (the core part's store). */
    public static final class Books {
        private final WebApp app;
        /** Build jobs open, by property id. */
        public final List<String> buildJobs = new ArrayList<>();
        /** Blocks counted for each build job's property. */
        public final Map<String, Integer> buildCounts = new LinkedHashMap<>();
        /** Claimed market orders by claim token. */
        public final Map<String, List<JsonObject>> claims = new LinkedHashMap<>();
        /** Who made each claim (the Minecraft UUID) by token. */
        public final Map<String, String> claimedBy = new LinkedHashMap<>();
        /** Charter jobs waiting to be provisioned: {id, team, x, z, name, colour, founder}. */
        public final List<JsonObject> charterJobs = new ArrayList<>();
        /** What the game said of each charter job, by id. */
        public final Map<String, String> charterStatus = new LinkedHashMap<>();
        /** Fines sent for blocks broken in rented land. */
        public final List<JsonObject> damage = new ArrayList<>();
        /** Registered depots ("dim x y z") and their towns. */
        public final Map<String, String> depots = new LinkedHashMap<>();
        /** Orders delivered (settled), by id. */
        public final Set<String> delivered = new HashSet<>();
        /** Footprint hashes kept per tenancy: the first one stands. */
        public final Map<String, String> footprints = new LinkedHashMap<>();
        /** Whether the land registry is on. */
        public boolean landEnabled = true;
        /** The ǣdre lines: {name, capacity, available, refill_per_hour}. */
        public final List<JsonObject> lines = new ArrayList<>();
        /** Each town's merchant: {open, fair, wares:[{item, price, lot, special}]}. */
        public final Map<String, JsonObject> merchants = new LinkedHashMap<>();
        /** Belongings moves prepared and not settled, by token: the prepare body plus "at" (ms). */
        public final Map<String, JsonObject> moves = new LinkedHashMap<>();
        /** Orders waiting for each character: {id, item, count}. */
        public final Map<String, List<JsonObject>> orders = new LinkedHashMap<>();
        /** The plots, as the rights answer lists them. */
        public final JsonArray plots = new JsonArray();
        /** What the market pays for an item, and what rent in goods credits, in pence each. */
        public final Map<String, Integer> prices = new LinkedHashMap<>();
        /** Bank receipts already settled. */
        public final Set<String> receipts = new HashSet<>();
        /** Rent credit in hand per character. */
        public final Map<String, Long> rentCredit = new LinkedHashMap<>();
        /** Shipments by id: {contract, from, town}. */
        public final Map<String, JsonObject> shipments = new LinkedHashMap<>();
        /** Each shop's stock by property: item to {qty, price}; a shop with an entry is open. */
        public final Map<String, Map<String, int[]>> shops = new LinkedHashMap<>();
        /** Each character's stain (wemm) from draws. */
        public final Map<String, Integer> stain = new LinkedHashMap<>();
        /** Successions granted: {mc_uuid, character_id, heir_name, epitaph, heir_id}. */
        public final List<JsonObject> successions = new ArrayList<>();
        /** Charter surveys recorded. */
        public final List<JsonObject> surveys = new ArrayList<>();
        private int nextOrder = 1;

        Books(WebApp app) { this.app = app; }

        /** A character's purse in pence. */
        public long purse(String character) {
            JsonObject purses = AurenApi.root(app).getAsJsonObject("purses");
            return purses.has(character) ? purses.get(character).getAsLong() : 0;
        }

        /** Sets a character's purse. */
        public void setPurse(String character, long pence) { AurenApi.root(app).getAsJsonObject("purses").addProperty(character, pence); }

        /** Adds an order for a character and returns it. */
        public synchronized JsonObject order(String character, String item, int count) {
            JsonObject o = obj("id", "o" + nextOrder++, "item", item, "count", count);
            orders.computeIfAbsent(character, k -> new ArrayList<>()).add(o);
            return o;
        }

        /** Takes the price from the purse, or refuses. */
        private WebApp.Response pay(String character, long pence) {
            long purse = purse(character);
            if (purse < pence) return refuse(402, "purse", "Your purse holds too little.");
            setPurse(character, purse - pence);
            return null;
        }

        synchronized WebApp.Response aedre(JsonObject body) {
            JsonArray results = new JsonArray();
            if (body != null && body.has("draws")) {
                for (JsonElement e : body.getAsJsonArray("draws")) {
                    JsonObject d = e.getAsJsonObject();
                    String character = str(d, "character_id");
                    int wemm = d.has("wemm") ? d.get("wemm").getAsInt() : 0;
                    if (!character.isEmpty()) stain.merge(character, wemm, Integer::sum);
                    JsonObject line = lines.stream().filter(l -> str(l, "name").equals(str(d, "line"))).findFirst().orElse(null);
                    if (line == null) {
                        results.add(obj("line", str(d, "line"), "character_id", character, "took", 0, "remaining", 0,
                                "wemm", stain.get(character), "error", "unknown line"));
                        continue;
                    }
                    int available = line.get("available").getAsInt();
                    int took = Math.max(0, Math.min(available, d.get("amount").getAsInt()));
                    line.addProperty("available", available - took);
                    results.add(obj("line", str(d, "line"), "character_id", character, "took", took,
                            "remaining", available - took, "wemm", stain.get(character)));
                }
            }
            JsonArray all = new JsonArray();
            lines.forEach(all::add);
            return ok(obj("results", results, "lines", all));
        }

        synchronized WebApp.Response bank(JsonObject b) {
            String character = str(b, "character");
            if (receipts.contains(str(b, "receipt"))) return ok(obj("purse", purse(character)));
            long pence = 0;
            for (Map.Entry<String, JsonElement> c : b.getAsJsonObject("coins").entrySet()) {
                pence += (long) COINS.getOrDefault(c.getKey(), 0) * c.getValue().getAsInt();
            }
            if (str(b, "direction").equals("withdraw")) {
                WebApp.Response no = pay(character, pence);
                if (no != null) return no;
            } else {
                setPurse(character, purse(character) + pence);
            }
            receipts.add(str(b, "receipt"));
            return ok(obj("purse", purse(character)));
        }

        synchronized WebApp.Response charters(JsonObject b) {
            switch (str(b, "action")) {
                case "survey" -> {
                    surveys.add(b);
                    return ok(obj("reason", b.get("land").getAsBoolean() ? null : "The site is not dry land a town may hold."));
                }
                case "job" -> {
                    return ok(obj("job", charterJobs.isEmpty() ? null : charterJobs.remove(0)));
                }
                case "observed" -> {
                    charterStatus.put(str(b, "id"), str(b, "status"));
                    return ok(new JsonObject());
                }
                default -> {
                    return refuse(400, "action", "Unknown action.");
                }
            }
        }

        synchronized WebApp.Response claim(JsonObject b) {
            List<JsonObject> waiting = orders.getOrDefault(str(b, "character_id"), new ArrayList<>());
            List<JsonObject> taken = new ArrayList<>(waiting);
            waiting.clear();
            claims.put(str(b, "token"), taken);
            claimedBy.put(str(b, "token"), str(b, "mc_uuid") + " " + str(b, "character_id"));
            JsonArray out = new JsonArray();
            taken.forEach(out::add);
            return ok(obj("orders", out));
        }

        synchronized WebApp.Response freight(JsonObject b) {
            String depot = str(b, "dim") + " " + str(b, "x") + " " + str(b, "y") + " " + str(b, "z");
            switch (str(b, "action")) {
                case "register" -> {
                    depots.put(depot, str(b, "town"));
                    return ok(new JsonObject());
                }
                case "pack" -> {
                    if (!depots.containsKey(depot)) return refuse(409, "depot", "This depot is not registered to a town.");
                    String id = UUID.randomUUID().toString();
                    shipments.put(id, obj("contract", str(b, "contract"), "from", depot, "town", depots.get(depot)));
                    return ok(obj("shipment", id));
                }
                case "unpack" -> {
                    if (!depots.containsKey(depot)) return refuse(409, "depot", "This depot is not registered to a town.");
                    JsonObject s = shipments.remove(str(b, "shipment"));
                    if (s == null) return ok(obj("status", "empty"));
                    return ok(obj("status", str(s, "from").equals(depot) ? "salvaged" : "delivered"));
                }
                default -> {
                    return refuse(400, "action", "Unknown action.");
                }
            }
        }

        synchronized WebApp.Response land(JsonObject b) {
            String character = str(b, "character");
            switch (str(b, "action")) {
                case "rights" -> {
                    return ok(obj("plots", plots.deepCopy(), "enabled", landEnabled));
                }
                case "build_jobs" -> {
                    JsonArray jobs = new JsonArray();
                    buildJobs.forEach(p -> jobs.add(obj("property", p)));
                    return ok(obj("jobs", jobs));
                }
                case "build_count" -> {
                    buildCounts.put(str(b, "property"), b.get("blocks").getAsInt());
                    return ok(new JsonObject());
                }
                case "footprint" -> {
                    return ok(obj("hash", footprints.computeIfAbsent(str(b, "tenancy"), k -> str(b, "hash"))));
                }
                case "damage" -> {
                    b.getAsJsonArray("damage").forEach(e -> damage.add(e.getAsJsonObject()));
                    return ok(new JsonObject());
                }
                case "let", "unlet" -> {
                    JsonObject plot = plot(str(b, "property"));
                    if (plot == null || !plot.getAsJsonArray("holders").contains(new com.google.gson.JsonPrimitive(character))) {
                        return refuse(403, "holder", "Only a holder of this property can let it.");
                    }
                    JsonArray builders = plot.getAsJsonArray("builders");
                    com.google.gson.JsonPrimitive guest = new com.google.gson.JsonPrimitive(str(b, "guest"));
                    if (str(b, "action").equals("let")) {
                        if (!builders.contains(guest)) builders.add(guest);
                    } else {
                        builders.remove(guest);
                    }
                    return ok(new JsonObject());
                }
                case "rent_goods" -> {
                    JsonArray accepted = new JsonArray();
                    long credited = 0;
                    for (JsonElement e : b.getAsJsonArray("items")) {
                        JsonObject i = e.getAsJsonObject();
                        Integer price = prices.get(str(i, "item"));
                        if (price == null) continue;
                        accepted.add(i);
                        credited += (long) price * i.get("count").getAsInt();
                    }
                    long credit = rentCredit.merge(character, credited, Long::sum);
                    return ok(obj("accepted", accepted, "credited", credited, "credit", credit));
                }
                case "shop_stock" -> {
                    if (plot(str(b, "property")) == null) return refuse(404, "property", "This is no registered shop.");
                    Map<String, int[]> stock = shops.computeIfAbsent(str(b, "property"), k -> new LinkedHashMap<>());
                    for (JsonElement e : b.getAsJsonArray("items")) {
                        JsonObject i = e.getAsJsonObject();
                        stock.computeIfAbsent(str(i, "item"), k -> new int[] {0, prices.getOrDefault(k, 1)})[0] += i.get("count").getAsInt();
                    }
                    return ok(obj("accepted", b.getAsJsonArray("items")));
                }
                case "shop_list" -> {
                    Map<String, int[]> stock = shops.get(str(b, "property"));
                    JsonArray list = new JsonArray();
                    if (stock != null) stock.forEach((item, qp) -> list.add(obj("item", item, "qty", qp[0], "price", qp[1])));
                    return ok(obj("open", stock != null, "stock", list));
                }
                case "shop_buy" -> {
                    int[] qp = shops.getOrDefault(str(b, "property"), Map.of()).get(str(b, "item"));
                    int qty = b.get("qty").getAsInt();
                    if (qp == null || qp[0] < qty) return refuse(409, "stock", "The shop has no more of that.");
                    if (qp[1] != b.get("price").getAsInt()) return refuse(409, "price", "The price has changed; look again.");
                    WebApp.Response no = pay(character, (long) qty * qp[1]);
                    if (no != null) return no;
                    qp[0] -= qty;
                    order(character, str(b, "item"), qty);
                    return ok(new JsonObject());
                }
                case "belongings_prepare" -> {
                    JsonObject move = b.deepCopy();
                    move.addProperty("at", System.currentTimeMillis());
                    moves.put(str(b, "token"), move);
                    return ok(new JsonObject());
                }
                case "belongings_settle" -> {
                    JsonObject move = moves.remove(str(b, "token"));
                    if (move != null && b.get("moved").getAsBoolean() && str(move, "kind").equals("to_market")) {
                        for (JsonElement e : move.getAsJsonArray("items")) {
                            JsonObject i = e.getAsJsonObject();
                            order(str(move, "character"), str(i, "item"), i.get("count").getAsInt());
                        }
                    }
                    return ok(new JsonObject());
                }
                case "belongings_open" -> {
                    JsonArray list = new JsonArray();
                    long now = System.currentTimeMillis();
                    moves.forEach((token, m) -> list.add(obj("token", token, "age", (now - m.get("at").getAsLong()) / 1000,
                            "dim", str(m, "dim"), "x", m.get("x").getAsInt(), "y", m.get("y").getAsInt(), "z", m.get("z").getAsInt())));
                    return ok(obj("moves", list));
                }
                default -> {
                    return refuse(400, "action", "Unknown action.");
                }
            }
        }

        synchronized WebApp.Response merchant(JsonObject b) {
            JsonObject merchant = merchants.get(str(b, "town"));
            if (str(b, "action").equals("wares")) {
                return ok(merchant != null ? merchant : obj("open", false, "fair", false, "wares", new JsonArray()));
            }
            if (merchant == null || !merchant.get("open").getAsBoolean()) return refuse(409, "closed", "\"Come back on market day.\"");
            for (JsonElement e : merchant.getAsJsonArray("wares")) {
                JsonObject ware = e.getAsJsonObject();
                if (!str(ware, "item").equals(str(b, "item"))) continue;
                if (ware.get("price").getAsInt() != b.get("price").getAsInt()) return refuse(409, "price", "\"That price is gone; look again.\"");
                int count = ware.get("lot").getAsInt() * b.get("lots").getAsInt();
                WebApp.Response no = pay(str(b, "character"), (long) count * ware.get("price").getAsInt());
                if (no != null) return no;
                order(str(b, "character"), str(b, "item"), count);
                return ok(new JsonObject());
            }
            return refuse(404, "ware", "\"I have none of that.\"");
        }

        JsonObject plot(String id) {
            for (JsonElement e : plots) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
            return null;
        }

        synchronized WebApp.Response reconcile(JsonObject b) {
            JsonArray settled = new JsonArray();
            Set<String> held = new HashSet<>();
            for (JsonElement e : b.getAsJsonArray("held")) {
                JsonObject receipt = e.getAsJsonObject();
                String token = str(receipt, "token");
                held.add(token);
                List<JsonObject> claimed = claims.remove(token);
                if (claimed != null) {
                    Set<String> ids = new HashSet<>();
                    receipt.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsString()));
                    String character = claimedBy.remove(token).split(" ", 2)[1];
                    for (JsonObject o : claimed) {
                        if (ids.contains(str(o, "id"))) delivered.add(str(o, "id"));
                        else orders.computeIfAbsent(character, k -> new ArrayList<>()).add(o);
                    }
                }
                settled.add(token);
            }
            // Claims by this player that it holds no receipt for were never handed over: back to waiting.
            int released = 0;
            for (String token : new ArrayList<>(claims.keySet())) {
                String[] who = claimedBy.get(token).split(" ", 2);
                if (!who[0].equals(str(b, "mc_uuid")) || held.contains(token)) continue;
                List<JsonObject> back = claims.remove(token);
                claimedBy.remove(token);
                orders.computeIfAbsent(who[1], k -> new ArrayList<>()).addAll(back);
                released += back.size();
            }
            return ok(obj("settled", settled, "released", released));
        }

        synchronized WebApp.Response sell(JsonObject b) {
            Integer price = prices.get(str(b, "item"));
            int taken = price == null ? 0 : b.get("count").getAsInt();
            long paid = price == null ? 0 : (long) taken * price;
            long purse = purse(str(b, "character_id")) + paid;
            setPurse(str(b, "character_id"), purse);
            return ok(obj("taken", taken, "paid_pence", paid, "purse_pence", purse));
        }

        synchronized WebApp.Response succession(JsonObject b) {
            String dead = str(b, "character_id");
            for (JsonObject s : successions) {
                if (str(s, "character_id").equals(dead)) return refuse(409, "passed", "This character has already passed on.");
            }
            JsonObject s = b.deepCopy();
            s.addProperty("heir_id", "heir-" + (successions.size() + 1));
            successions.add(s);
            // The dead leave the roster's living and the heir joins the same account, of the same House.
            synchronized (AurenApi.root(app)) {
                for (Map.Entry<String, JsonElement> a : AurenApi.root(app).getAsJsonObject("accounts").entrySet()) {
                    JsonArray characters = a.getValue().getAsJsonObject().getAsJsonArray("characters");
                    JsonObject c = null;
                    for (JsonElement e : characters) if (str(e.getAsJsonObject(), "id").equals(dead)) c = e.getAsJsonObject();
                    if (c == null) continue;
                    c.addProperty("status", "dead");
                    JsonObject heir = obj("id", str(s, "heir_id"), "name", str(b, "heir_name"), "race", str(c, "race"), "status", "living");
                    if (c.has("house")) heir.add("house", c.get("house").deepCopy());
                    characters.add(heir);
                }
            }
            return ok(obj("heir_id", str(s, "heir_id"), "successions", successions.size()));
        }
    }
}
