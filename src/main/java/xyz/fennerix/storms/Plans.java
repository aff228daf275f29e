/*
 * Carries out the storms the owner plans on the web map. Every [plans] pollSeconds it asks the web
 * app at webBase for the plans (GET /api/mc/storm-plans, with the apiToken as bearer and signed
 * the way SiteAuth signs); an empty token keeps plans off. A plan is a kind, a strength, a start
 * time in real seconds and a path. Once its start time has come, it starts the moment a player who
 * is not a spectator stands within playerRange of its path: it is handed to Cells as a planned
 * cell that runs the whole path from then, and its start tick is kept in WeatherState.planStarts
 * so a restart resumes it. A plan with nobody near for playerWaitMinutes past its start fails.
 * When the weder storm that became the plan's cell runs off the end of the path, or the path's
 * time is over, the plan is done. Each change of status is reported back (POST
 * /api/mc/storm-plans/status). The web calls run on the HTTP client's threads; their answers are
 * taken in on the next server tick.
 */
package xyz.fennerix.storms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;

/** The owner's planned storms, from the web app. */
final class Plans {
    private Plans() {}

    /** One planned storm: what it is, when it starts and the path it takes. */
    static final class Plan {
        long id;
        /** planned, active, done or failed. */
        String status = "planned";
        /** tornado, supercell, hurricane, snowstorm or thunderstorm. */
        String kind = "thunderstorm";
        /** The F-scale of a tornado, the category of a hurricane, 0..2 for a thunderstorm. */
        int strength;
        /** Blocks a tick along the path. */
        double speed = 0.15;
        double[] xs = new double[0], zs = new double[0];
        /** Its start time has come and no player is near its path yet. */
        boolean waiting;
        /** The owner's name for it, or empty. */
        String name = "";
        /** Real time it may start, epoch seconds. */
        long startEpoch;
        /** Game tick it started, or -1 while it has not. */
        long startTick = -1;

        Plan copy() {
            Plan p = new Plan();
            p.id = id; p.status = status; p.kind = kind; p.strength = strength; p.speed = speed;
            p.xs = xs.clone(); p.zs = zs.clone(); p.waiting = waiting; p.name = name;
            p.startEpoch = startEpoch; p.startTick = startTick;
            return p;
        }

        /** Path length in blocks. */
        double length() {
            double l = 0;
            for (int i = 1; i < xs.length; i++) l += Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
            return l;
        }

        /** The point {x, z, heading} {@code s} blocks along the path, held at its ends. */
        double[] at(double s) {
            if (xs.length == 0) return new double[]{0, 0, 0};
            if (xs.length == 1) return new double[]{xs[0], zs[0], 0};
            double left = Math.max(0, s);
            for (int i = 1; i < xs.length; i++) {
                double dx = xs[i] - xs[i - 1], dz = zs[i] - zs[i - 1];
                double seg = Math.hypot(dx, dz);
                if (left <= seg || i == xs.length - 1) {
                    double f = seg <= 0 ? 0 : Math.min(1, left / seg);
                    // Heading 0 points along +z and 90 along -x, as the cells and storms read it.
                    return new double[]{xs[i - 1] + dx * f, zs[i - 1] + dz * f, Math.toDegrees(Math.atan2(-dx, dz))};
                }
                left -= seg;
            }
            return new double[]{xs[xs.length - 1], zs[zs.length - 1], 0};
        }

        /** {distance from (x, z) to the path, blocks along the path to the nearest point}. */
        private double[] closest(double x, double z) {
            if (xs.length == 0) return new double[]{Double.MAX_VALUE, 0};
            double best = Math.hypot(x - xs[0], z - zs[0]), bestS = 0, run = 0;
            for (int i = 1; i < xs.length; i++) {
                double dx = xs[i] - xs[i - 1], dz = zs[i] - zs[i - 1];
                double seg2 = dx * dx + dz * dz;
                double f = seg2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - xs[i - 1]) * dx + (z - zs[i - 1]) * dz) / seg2));
                double d = Math.hypot(x - xs[i - 1] - dx * f, z - zs[i - 1] - dz * f);
                if (d < best) { best = d; bestS = run + f * Math.sqrt(seg2); }
                run += Math.sqrt(seg2);
            }
            return new double[]{best, bestS};
        }

        /** How far (x, z) lies from the path. */
        double distance(double x, double z) { return closest(x, z)[0]; }

        /** How far along the path its nearest point to (x, z) lies. */
        double nearest(double x, double z) { return closest(x, z)[1]; }

        /** The game tick it starts at: its start once started, else when its start time comes (never before now). */
        long begin(long now) {
            if (startTick >= 0) return startTick;
            long in = (startEpoch - System.currentTimeMillis() / 1000) * 20;
            return now + Math.max(0, in);
        }

        /** Ticks from one end of the path to the other. */
        long duration() { return (long) (length() / Math.max(1e-6, speed)); }

        int size() {
            return switch (kind) {
                case "hurricane" -> 900;
                case "tornado", "supercell" -> 300;
                case "snowstorm" -> 320;
                default -> 230;
            };
        }

        /** The highest weder storm stage it reaches. */
        int peak() {
            return switch (kind) {
                // F1 is the forming stage, as the map labels it (stage - 3).
                case "tornado" -> Math.max(StormObject.STATE_FORMING, Math.min(StormObject.STATE_STAGE5, 3 + strength));
                // Category 1 is stage 1.
                case "hurricane" -> Math.max(StormObject.STATE_STAGE1, Math.min(StormObject.STATE_STAGE5,
                        StormObject.STATE_STAGE1 + strength - 1));
                case "supercell" -> StormObject.STATE_HAIL;
                case "snowstorm" -> 1;
                default -> StormObject.STATE_THUNDER + Math.max(0, Math.min(2, strength));
            };
        }

        String label() {
            if (!name.isEmpty()) return name;
            return switch (kind) {
                case "tornado" -> "Tornado F" + Math.max(1, strength);
                case "hurricane" -> "Hurricane category " + Math.max(1, strength);
                case "supercell" -> "Supercell";
                case "snowstorm" -> "Snowstorm";
                default -> strength >= 1 ? "Severe thunderstorm" : "Thunderstorm";
            };
        }

        /** The kind of cell that carries it. */
        String cellType() {
            return switch (kind) {
                case "tornado", "supercell" -> "supercell";
                case "hurricane" -> "hurricane";
                case "snowstorm" -> "snow";
                default -> "thunder";
            };
        }
    }

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
    /** Guarded by itself; the tick changes it, copies reads it from other threads. */
    private static final List<Plan> plans = new ArrayList<>();
    /** The latest answer from the web app, taken in by the next tick. */
    private static final AtomicReference<List<Plan>> fetched = new AtomicReference<>();
    private static volatile String lastError = "";
    private static volatile long askedAt, answeredAt;
    private static volatile boolean asking;
    /** The game time of the latest tick, for pursuit. */
    private static long lastNow;

    /** Once a second from the engine. */
    static void tick(ServerLevel level, WeatherManagerServer wm, WeatherState state, long now) {
        lastNow = now;
        String token = StormConfig.plansToken();
        if (!StormConfig.PLANS_ENABLED.get() || token.isEmpty()) return;
        long ms = System.currentTimeMillis();
        if (!asking && ms - askedAt >= StormConfig.PLANS_POLL_SECONDS.get() * 1000L) poll(token, ms);
        List<Plan> got = fetched.getAndSet(null);
        synchronized (plans) {
            if (got != null) take(got, state);
            for (Plan p : plans) step(level, state, p, now, ms / 1000);
        }
    }

    /** Merges a fresh answer: new plans join, changed ones are updated until they start, plans gone from the web and not yet started go. */
    private static void take(List<Plan> got, WeatherState state) {
        Map<Long, Plan> byId = new LinkedHashMap<>();
        for (Plan p : got) byId.put(p.id, p);
        for (Iterator<Plan> it = plans.iterator(); it.hasNext(); ) {
            Plan have = it.next();
            Plan fresh = byId.remove(have.id);
            if (fresh == null) {
                if (have.startTick < 0 || !"active".equals(have.status)) it.remove();
            } else if (have.startTick < 0 && "planned".equals(have.status)) {
                have.kind = fresh.kind; have.strength = fresh.strength; have.speed = fresh.speed;
                have.xs = fresh.xs; have.zs = fresh.zs; have.name = fresh.name; have.startEpoch = fresh.startEpoch;
                have.waiting = false;
            }
        }
        for (Plan p : byId.values()) {
            if (!"planned".equals(p.status) && !"active".equals(p.status)) continue;
            // A plan this world already started carries on from its kept start.
            Long started = state.planStarts.get(p.id);
            if (started != null) { p.startTick = started; p.status = "active"; }
            plans.add(p);
        }
    }

    private static void step(ServerLevel level, WeatherState state, Plan p, long now, long epoch) {
        if ("planned".equals(p.status)) {
            if (epoch < p.startEpoch) return;
            if (near(level, p)) {
                p.status = "active";
                p.waiting = false;
                p.startTick = now;
                state.planStarts.put(p.id, now);
                state.m_77762_();
                Cells.planned(p, now, now);
                AurenStorms.LOG.info("Auren weather: plan {} ({}) starts", p.id, p.label());
                report(p, -1);
            } else if (epoch - p.startEpoch > StormConfig.PLANS_WAIT_MINUTES.get() * 60L) {
                p.status = "failed";
                p.waiting = false;
                AurenStorms.LOG.info("Auren weather: plan {} ({}) failed: nobody came near its path", p.id, p.label());
                report(p, -1);
            } else {
                p.waiting = true;
            }
        } else if ("active".equals(p.status)) {
            if (now > p.startTick + p.duration()) {
                done(state, p, -1);
            } else if (Cells.forPlan(p.id) == null && !state.planStorms.containsValue(p.id)) {
                // After a restart the cells are gone: the plan's cell is put back where it has got to.
                Cells.planned(p, p.startTick, now);
            }
        } else if (state.planStarts.remove(p.id) != null) {
            state.m_77762_();
        }
    }

    /** Whether a player who is not a spectator stands within playerRange of the path. */
    private static boolean near(ServerLevel level, Plan p) {
        int range = StormConfig.PLANS_PLAYER_RANGE.get();
        for (ServerPlayer pl : level.m_6907_()) {
            if (!pl.m_5833_() && p.distance(pl.m_20185_(), pl.m_20189_()) <= range) return true;
        }
        return false;
    }

    private static void done(WeatherState state, Plan p, long storm) {
        p.status = "done";
        Cells.removePlan(p.id);
        if (state.planStarts.remove(p.id) != null) state.m_77762_();
        AurenStorms.LOG.info("Auren weather: plan {} ({}) is done", p.id, p.label());
        report(p, storm);
    }

    /** The heading a storm on this plan at (x, z) steers to, or NaN once the plan is over. */
    static double pursuit(long plan, double x, double z) {
        synchronized (plans) {
            Plan p = find(plan);
            if (p == null || !"active".equals(p.status) || p.startTick < 0) return Double.NaN;
            double s = p.speed * (lastNow - p.startTick);
            if (s >= p.length()) return Double.NaN;
            // Aim a little ahead of where the plan has got to, so the storm closes on its path.
            double[] to = p.at(s + 100);
            return Math.toDegrees(Math.atan2(-(to[0] - x), to[1] - z));
        }
    }

    /** The weder storm that carried this plan has finished its path. */
    static void finished(long plan, long storm) {
        synchronized (plans) {
            Plan p = find(plan);
            if (p != null && "active".equals(p.status)) {
                p.status = "done";
                Cells.removePlan(p.id);
                AurenStorms.LOG.info("Auren weather: plan {} ({}) is done (storm {})", p.id, p.label(), storm);
                report(p, storm);
            }
        }
    }

    /** The plan's cell has become weder storm {@code storm}. */
    static void materialised(long plan, long storm) {
        synchronized (plans) {
            Plan p = find(plan);
            if (p != null) report(p, storm);
        }
    }

    private static Plan find(long id) {
        for (Plan p : plans) if (p.id == id) return p;
        return null;
    }

    /** Copies of every plan, safe to read on another thread. */
    static List<Plan> copies() {
        synchronized (plans) {
            List<Plan> out = new ArrayList<>(plans.size());
            for (Plan p : plans) out.add(p.copy());
            return out;
        }
    }

    /** Where a plan is at tick {@code t} as {x, z}, or null when it is not on its path then. */
    static double[] projected(Plan p, long now, long t) {
        if (p.waiting) return null;
        long start = p.begin(now);
        if (t < start || t > start + p.duration()) return null;
        double[] at = p.at(p.speed * (t - start));
        return new double[]{at[0], at[1]};
    }

    /** The planning table, for staff. */
    static String describe(long now) {
        if (!StormConfig.PLANS_ENABLED.get()) return "Plans are off ([plans] enabled = false).";
        if (StormConfig.plansToken().isEmpty()) return "Plans are off: no apiToken in [plans].";
        StringBuilder sb = new StringBuilder();
        long ms = System.currentTimeMillis();
        sb.append(String.format(Locale.ROOT, "Plans from %s: asked %s, answered %s%s",
                StormConfig.plansWebBase(), ago(askedAt, ms), ago(answeredAt, ms),
                lastError.isEmpty() ? "" : " (last error: " + lastError + ")"));
        List<Plan> all = copies();
        if (all.isEmpty()) sb.append("\nNo plans.");
        for (Plan p : all) {
            long start = p.begin(now);
            String when = p.startTick >= 0 ? "started " + (now - p.startTick) / 20 + " s ago"
                    : p.waiting ? "waiting for a player within " + StormConfig.PLANS_PLAYER_RANGE.get() + " blocks of its path"
                    : "starts in " + Math.max(0, start - now) / 20 + " s";
            sb.append(String.format(Locale.ROOT, "\nPlan %d: %s (%s %d), %s; %s; %d point(s), %d blocks, %d s end to end",
                    p.id, p.label(), p.kind, p.strength, p.status, when, p.xs.length, Math.round(p.length()),
                    p.duration() / 20));
        }
        return sb.toString();
    }

    private static String ago(long at, long ms) {
        return at == 0 ? "never" : (ms - at) / 1000 + " s ago";
    }

    // ---------------------------------------------------------------- the web app

    private static void poll(String token, long ms) {
        asking = true;
        askedAt = ms;
        HttpRequest request;
        try {
            URI uri = URI.create(StormConfig.plansWebBase() + "/api/mc/storm-plans");
            request = SiteAuth.sign(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json").header("Authorization", "Bearer " + token), "GET", uri, "")
                    .GET().build();
        } catch (IllegalArgumentException e) {
            lastError = "webBase is not a usable URL";
            asking = false;
            return;
        }
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((res, err) -> {
                    try {
                        if (err != null) lastError = String.valueOf(err.getMessage());
                        else if (res.statusCode() != 200) lastError = "HTTP " + res.statusCode();
                        else {
                            fetched.set(parse(res.body()));
                            answeredAt = System.currentTimeMillis();
                            lastError = "";
                        }
                    } catch (RuntimeException e) {
                        lastError = "unreadable answer: " + e.getMessage();
                    } finally {
                        asking = false;
                    }
                });
    }

    /** {"plans": [{"id", "kind", "strength", "name", "start" (epoch seconds), "speed", "status", "path": [[x, z], ...]}]} */
    static List<Plan> parse(String body) {
        JsonElement root = JsonParser.parseString(body);
        JsonArray arr = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("plans");
        List<Plan> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            Plan p = new Plan();
            p.id = o.get("id").getAsLong();
            if (o.has("kind")) p.kind = o.get("kind").getAsString().toLowerCase(Locale.ROOT);
            if (o.has("strength")) p.strength = o.get("strength").getAsInt();
            if (o.has("name") && !o.get("name").isJsonNull()) p.name = o.get("name").getAsString();
            if (o.has("start")) p.startEpoch = o.get("start").getAsLong();
            p.speed = o.has("speed") ? Math.max(0.01, o.get("speed").getAsDouble()) : "hurricane".equals(p.kind) ? 0.12 : 0.15;
            if (o.has("status")) p.status = o.get("status").getAsString();
            JsonArray path = o.getAsJsonArray("path");
            int n = path == null ? 0 : path.size();
            p.xs = new double[n];
            p.zs = new double[n];
            for (int i = 0; i < n; i++) {
                JsonArray pt = path.get(i).getAsJsonArray();
                p.xs[i] = pt.get(0).getAsDouble();
                p.zs[i] = pt.get(1).getAsDouble();
            }
            if (n > 0) out.add(p);
        }
        return out;
    }

    /** Tells the web app a plan's status (and its weder storm, when it has one). */
    private static void report(Plan p, long storm) {
        String token = StormConfig.plansToken();
        if (token.isEmpty()) return;
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("status", p.status);
        if (storm >= 0) o.addProperty("storm", storm);
        String body = o.toString();
        try {
            URI uri = URI.create(StormConfig.plansWebBase() + "/api/mc/storm-plans/status");
            HttpRequest request = SiteAuth.sign(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").header("Authorization", "Bearer " + token),
                    "POST", uri, body).POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((res, err) -> {
                if (err != null || res.statusCode() / 100 != 2) {
                    lastError = "status of plan " + p.id + " not taken: "
                            + (err != null ? err.getMessage() : "HTTP " + res.statusCode());
                }
            });
        } catch (IllegalArgumentException e) {
            lastError = "webBase is not a usable URL";
        }
    }
}
