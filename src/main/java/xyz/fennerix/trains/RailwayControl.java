/*
 * Bridges Create trains to a remote HTTPS controller. tick posts a signed snapshot of trains,
 * stations, town demand and freight, plus the last command result and outgoing parcels, and keeps
 * at most one request in flight. On a later tick it reads the finished response, whose verified
 * payload may carry one command and parcel data. execute checks that command against the revision
 * hash from detail, journals it by command id, and only then changes the train. All state is
 * static: start and stop bracket a server run, and stop drops the journal, the in-flight request
 * and the last result.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.condition.ScheduledDelay;
import com.simibubi.create.content.trains.schedule.condition.TimedWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

final class RailwayControl {
    /**
     * Redirects are never followed, so the signed request only goes to the configured endpoint.
     * The 3-second connect timeout is separate from the 8-second per-request timeout set in tick.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * At most one poll in flight. tick builds a new request only while this is null, and clears it
     * after joining a finished poll or on any exception.
     */
    private static CompletableFuture<JsonObject> pending;
    /**
     * Result of the most recent command. It is resent with every later poll until another command
     * replaces it or stop clears it.
     */
    private static JsonObject lastResult;
    /**
     * Created lazily by the first execute call and dropped by stop, so the next run opens it
     * again.
     */
    private static ControlJournal journal;
    private static boolean stopped;
    /**
     * Keeps a failing endpoint from logging a warning on every poll; any successfully joined
     * response resets it.
     */
    private static boolean warned;
    /**
     * Size of the outbox in the last request, used to cap the acknowledgement count the server
     * returns.
     */
    private static int sentParcels;

    /**
     * Builds one train's JSON. Every property added before revision is hashed through
     * ControlProtocol.sha, and execute compares that hash with the command's expected value to
     * reject commands made against stale state. A missing graph, station or destination becomes an
     * empty string or 0, so the hash input always has the same keys.
     */
    static JsonObject detail(Train t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id.toString());
        o.addProperty("name", t.name.getString());
        o.addProperty("graph", t.graph == null ? "" : t.graph.id.toString());
        o.addProperty("graphChecksum", t.graph == null ? 0 : t.graph.getChecksum());
        o.addProperty("derailed", t.derailed);
        o.addProperty("invalid", t.invalid);
        o.addProperty("forwardConductor", t.hasForwardConductor());
        o.addProperty("backwardConductor", t.hasBackwardConductor());
        o.addProperty("paused", t.runtime.paused);
        o.addProperty("completed", t.runtime.completed);
        o.addProperty("current", t.runtime.currentEntry);
        o.addProperty("schedule", t.runtime.getSchedule() == null ? "" : t.runtime.getSchedule().write().toString());
        o.addProperty("runtimeState", t.runtime.state.name());
        o.addProperty("autoSchedule", t.runtime.isAutoSchedule);
        // Looked up once and used twice: its id goes into the hashed part and its name into the
        // part after the hash.
        GlobalStation at = NativeDispatch.standingAt(t);
        o.addProperty("atId", at == null ? "" : at.id.toString());
        o.addProperty("destinationId", t.navigation.destination == null ? "" : t.navigation.destination.id.toString());
        o.addProperty("signalHold", t.navigation.waitingForSignal != null);
        // Only the moving flag is hashed. The actual speed is added after the hash, so a change of
        // speed alone does not change the revision.
        o.addProperty("moving", t.speed != 0);
        o.addProperty("serviceMode", CrownFreight.mode(t.id));
        o.addProperty("cargoSlots", CrownFreight.slots(t));
        o.addProperty("revision", ControlProtocol.sha(o.toString()));
        // Fields added after the revision hash so they do not affect it
        o.addProperty("speed", Math.abs(t.speed) * 20.0);
        o.addProperty("signalHold", t.navigation.waitingForSignal != null);
        o.addProperty("destination", t.navigation.destination == null ? "" : t.navigation.destination.name);
        o.addProperty("at", at == null ? "" : at.name);
        JsonArray cars = new JsonArray();
        // Adds one [x, y, z] point per carriage. With a usable graph it takes the position of the
        // leading bogey's leading point on that graph. An invalid or graphless train falls back to
        // the dimensional anchor for Level.f_46428_. Carriages with neither are skipped, so cars
        // can have fewer entries than the train has carriages.
        for (Carriage car : t.carriages) {
            Carriage.DimensionalCarriageEntity dimensional = car.getDimensionalIfPresent(Level.f_46428_);
            Vec3 p = t.graph == null || t.invalid ? dimensional == null ? null : dimensional.positionAnchor
                    : car.leadingBogey().leading().getPosition(t.graph);
            if (p == null) continue;
            JsonArray point = new JsonArray();
            point.add(p.f_82479_);
            point.add(p.f_82480_);
            point.add(p.f_82481_);
            cars.add(point);
        }
        o.add("cars", cars);
        return o;
    }

    /**
     * Builds the full poll payload: every train via detail, every station of every track graph, a
     * fixed capability list, and the TownDemand and CrownFreight snapshots. A station with no
     * block entity position has no x, y or z.
     */
    static JsonObject snapshot() {
        JsonObject o = new JsonObject();
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("version", 1);
        JsonArray trains = new JsonArray();
        JsonArray stations = new JsonArray();
        for (Train t : Create.RAILWAYS.trains.values()) trains.add(detail(t));
        for (TrackGraph g : Create.RAILWAYS.trackNetworks.values())
            for (GlobalStation s : g.getPoints(EdgePointType.STATION)) {
                JsonObject st = new JsonObject();
                st.addProperty("id", s.id.toString());
                st.addProperty("name", s.name);
                st.addProperty("graph", g.id.toString());
                BlockPos p = s.getBlockEntityPos();
                if (p != null) {
                    st.addProperty("x", p.m_123341_());
                    st.addProperty("y", p.m_123342_());
                    st.addProperty("z", p.m_123343_());
                }
                st.addProperty("dimension", String.valueOf(s.getBlockEntityDimension()));
                stations.add(st);
            }
        JsonArray capabilities = new JsonArray();
        // These are the same action names that execute branches on.
        for (String c : List.of("pause", "resume", "schedule", "dispatch", "route", "service")) capabilities.add(c);
        o.add("capabilities", capabilities);
        o.add("trains", trains);
        o.add("stations", stations);
        o.add("townDemand", TownDemand.snapshot());
        o.add("freight", CrownFreight.snapshot());
        return o;
    }

    /**
     * Runs one remote command and always returns a result object instead of throwing. The order
     * is: parse, which rejects invalid or expired commands; a journal lookup, so a repeated id
     * returns its stored record; the revision check; per-action validation; a started record
     * (validated for a dry run); then the change and a completed record carrying the new revision.
     * A dry run validates and journals but never changes the train.
     */
    static JsonObject execute(JsonObject input) {
        JsonObject result = new JsonObject();
        try {
            // Echoes the raw id on a best-effort basis so even an unparsable command's rejection
            // can be matched. A malformed id is simply left out.
            result.addProperty("id", UUID.fromString(input.get("id").getAsString()).toString());
        } catch (Exception ignored) {
        }
        ControlProtocol.Command c;
        try {
            c = ControlProtocol.parse(input, System.currentTimeMillis());
        } catch (Exception e) {
            result.addProperty("status", "rejected");
            result.addProperty("reason", "Invalid or expired command");
            return result;
        }
        // Replaces the raw id with the parsed one.
        result.addProperty("id", c.id().toString());
        result.addProperty("train", c.train().toString());
        result.addProperty("action", c.action());
        result.addProperty("expected", c.expected());
        result.addProperty("dryRun", c.dryRun());
        boolean mutationStarted = false;
        try {
            if (journal == null) journal = new ControlJournal(FMLPaths.GAMEDIR.get().resolve("auren-railway-journal"));
            JsonObject old = journal.read(c.id());
            if (old != null) {
                // A stored started record means an earlier run journaled but never reached
                // completed, so the change may or may not have happened. It is reported as
                // uncertain instead of being run again. Any other stored record, including a dry
                // run's validated record, is returned unchanged, and the uncertain status is not
                // written back.
                if ("started".equals(old.get("status").getAsString())) {
                    old.addProperty("status", "uncertain");
                    old.addProperty("reason", "Interrupted; inspect native train before issuing another command");
                }
                return old;
            }
            Train t = Create.RAILWAYS.trains.get(c.train());
            if (t == null) throw new IllegalArgumentException("Unknown train UUID");
            if (!detail(t).get("revision").getAsString().equals(c.expected()))
                throw new IllegalArgumentException("Train changed; refresh and validate again");
            Schedule candidate = null;
            NativeDispatch.Plan dispatch = null;
            String serviceMode = null;
            // Pause works even on a derailed or conductorless train. Every other action needs a
            // usable graph and a conductor at either end.
            if (!c.action().equals("pause")) {
                if (t.derailed || t.invalid || t.graph == null)
                    throw new IllegalArgumentException("Train derailed or has no usable graph");
                if (!t.hasForwardConductor() && !t.hasBackwardConductor())
                    throw new IllegalArgumentException("No conductor");
                // Because && binds tighter than ||, schedule always needs an existing schedule.
                // Resume needs one only when CrownFreight reports no job for the train.
                if (c.action().equals("schedule") || c.action().equals("resume") && !CrownFreight.hasJob(t)) {
                    if (t.runtime.getSchedule() == null) throw new IllegalArgumentException("No native schedule");
                }
            }
            if (c.action().equals("service")) serviceMode = CrownFreight.validateMode(t, c.schedule());
            if (Set.of("dispatch", "route").contains(c.action()))
                dispatch = NativeDispatch.validate(t, c.action(), c.schedule());
            if (c.action().equals("schedule")) {
                // An edit is accepted only while the train is paused, not moving, and standing at
                // a station.
                if (!t.runtime.paused || t.speed != 0 || t.getCurrentStation() == null)
                    throw new IllegalArgumentException("Pause at a station before editing");
                // Round-trip check: the parsed schedule must write back exactly the submitted tag.
                // Any field Schedule does not keep therefore causes a rejection instead of being
                // silently dropped.
                CompoundTag tag = TagParser.m_129359_(c.schedule());
                candidate = Schedule.fromTag(tag);
                if (!candidate.write().equals(tag)) throw new IllegalArgumentException("Native schedule would lose data");
                Schedule before = t.runtime.getSchedule();
                // The entry count must be 1 to 128 and equal to the current count, and cyclic and
                // savedProgress must match too. Only wait conditions may differ from the running
                // schedule.
                if (candidate.entries.isEmpty() || candidate.entries.size() > 128
                        || candidate.entries.size() != before.entries.size() || candidate.cyclic != before.cyclic
                        || candidate.savedProgress != before.savedProgress)
                    throw new IllegalArgumentException("V1 preserves route and cyclic setting");
                for (int i = 0; i < candidate.entries.size(); i++) {
                    ScheduleEntry entry = candidate.entries.get(i), prior = before.entries.get(i);
                    // Instructions must serialize exactly as before, so stations and their order
                    // cannot change here.
                    if (!entry.instruction.write().equals(prior.instruction.write()))
                        throw new IllegalArgumentException("Route changes require ordered-leg certification");
                    // The destination filter must match exactly one station name on the train's
                    // graph. That station must be reachable unless the train is already standing
                    // at it.
                    if (entry.instruction instanceof DestinationInstruction d) {
                        List<GlobalStation> matches = t.graph.getPoints(EdgePointType.STATION).stream()
                                .filter(s -> s.name.equals(d.getFilter())).toList();
                        if (matches.size() != 1) throw new IllegalArgumentException("Station/filter missing or ambiguous");
                        if (t.getCurrentStation() != matches.get(0)
                                && t.navigation.findPathTo(matches.get(0), Double.MAX_VALUE) == null)
                            throw new IllegalArgumentException("Station unreachable");
                    }
                    // Condition groups and their sizes must match one to one, so conditions can
                    // only be edited in place. They can never be added, removed or reordered.
                    List<List<ScheduleWaitCondition>> a = entry.conditions;
                    List<List<ScheduleWaitCondition>> b = prior.conditions;
                    if (a.size() != b.size()) throw new IllegalArgumentException("Preserve condition groups");
                    for (int j = 0; j < a.size(); j++) {
                        if (a.get(j).size() != b.get(j).size())
                            throw new IllegalArgumentException("Preserve conditions");
                        for (int k = 0; k < a.get(j).size(); k++) {
                            ScheduleWaitCondition after = a.get(j).get(k);
                            ScheduleWaitCondition was = b.get(j).get(k);
                            if (!after.getId().equals(was.getId()))
                                throw new IllegalArgumentException("Preserve condition types");
                            // Only a condition that was a ScheduledDelay may change; every other
                            // condition must serialize identically.
                            if (!(was instanceof ScheduledDelay) && !after.write().equals(was.write()))
                                throw new IllegalArgumentException("Preserve cargo and other non-timed conditions");
                            // A changed timed condition needs a Value from 1 to 3600 and
                            // totalWaitTicks from 20 to 72000. For example, Value 0 is rejected
                            // even when its tick total falls inside that range.
                            if (after instanceof TimedWaitCondition timed && !after.write().equals(was.write())
                                    && (timed.getData().m_128451_("Value") < 1
                                    || timed.getData().m_128451_("Value") > 3600
                                    || timed.totalWaitTicks() < 20 || timed.totalWaitTicks() > 72000))
                                throw new IllegalArgumentException("Changed wait must be between 1 second and 1 hour");
                        }
                    }
                }
            }
            // Before resuming mid-schedule, the entry to run next, if it is a destination, must
            // resolve to exactly one reachable station. This is the same check a schedule edit
            // applies to every entry.
            if (c.action().equals("resume") && t.runtime.getSchedule() != null && !t.runtime.completed
                    && t.runtime.currentEntry < t.runtime.getSchedule().entries.size()
                    && t.runtime.getSchedule().entries.get(t.runtime.currentEntry).instruction instanceof DestinationInstruction d) {
                List<GlobalStation> matches = t.graph.getPoints(EdgePointType.STATION).stream()
                        .filter(st -> st.name.equals(d.getFilter())).toList();
                if (matches.size() != 1) throw new IllegalArgumentException("Current destination missing or ambiguous");
                if (t.getCurrentStation() != matches.get(0)
                        && t.navigation.findPathTo(matches.get(0), Double.MAX_VALUE) == null)
                    throw new IllegalArgumentException("Current destination unreachable");
            }
            // A completed schedule is never resumed remotely.
            if (c.action().equals("resume") && t.runtime.getSchedule() != null && t.runtime.completed)
                throw new IllegalArgumentException("Completed schedule needs in-game review");
            result.addProperty("status", c.dryRun() ? "validated" : "started");
            // The absolute path distance is rounded, so for example -152.6 becomes 153.
            if (dispatch != null && dispatch.path() != null)
                result.addProperty("distance", Math.round(Math.abs(dispatch.path().distance)));
            // The runtime state is captured before any change and journaled with the started
            // record, which leaves something to inspect if the outcome turns out uncertain.
            result.addProperty("beforeRuntime", t.runtime.write().toString());
            journal.write(c.id(), result);
            if (!c.dryRun()) {
                // Set before the first mutating call, so any failure from here on is reported as
                // uncertain, not rejected.
                mutationStarted = true;
                // Exactly one change runs, chosen in this order: service mode, dispatch plan,
                // schedule edit, then pause or resume.
                if (serviceMode != null) CrownFreight.setMode(t, serviceMode);
                else if (dispatch != null) NativeDispatch.apply(t, dispatch);
                else if (candidate != null) NativeScheduleEdit.apply(t.runtime, candidate);
                else {
                    if (c.action().equals("pause")) CrownFreight.hold(t);
                    else if (c.action().equals("resume")) CrownFreight.resume(t);
                    // paused becomes true only for pause; any other action that reaches this
                    // branch unpauses the train.
                    t.runtime.paused = c.action().equals("pause");
                    t.runtime.displayLinkUpdateRequested = true;
                }
                result.addProperty("status", "completed");
                // The new revision lets the controller send a valid expected value with its next
                // command.
                result.addProperty("afterRevision", detail(t).get("revision").getAsString());
                journal.write(c.id(), result);
            }
            AurenTrains.LOG.info("Railway command {} {} {}", c.id(), c.action(), result.get("status"));
        } catch (Exception e) {
            // Preflight failure has no native-state commitment; a mutation failure after journaling
            // is never reported as a clean rejection and is not automatically retried.
            result.addProperty("status", mutationStarted ? "uncertain" : "rejected");
            // The reason is capped at 200 characters, and a null message becomes the text null
            // through String.valueOf.
            String msg = String.valueOf(e.getMessage());
            result.addProperty("reason", mutationStarted ? "Completion uncertain; inspect native train"
                    : msg.substring(0, Math.min(200, msg.length())));
        }
        return result;
    }

    /**
     * Called on every server tick, but does nothing unless started, the endpoint is not blank, and
     * AUREN_RAILWAY_SECRET holds at least 32 characters. It first handles a finished poll on the
     * server thread, so commands never run inside the HTTP callback. It then sends a new poll only
     * when none is in flight and server.m_129921_() is a multiple of 100.
     */
    static void tick(MinecraftServer server) {
        String endpoint = TrainsConfig.CONTROL_URL.get();
        String key = System.getenv("AUREN_RAILWAY_SECRET");
        if (stopped || endpoint.isBlank() || key == null || key.length() < 32) return;
        try {
            if (pending != null && pending.isDone()) {
                // join rethrows any failure from the response stage, such as a bad status, an
                // oversized body or a bad signature. The catch below turns that into a cleared
                // pending and a single warning.
                JsonObject r = pending.join();
                pending = null;
                warned = false;
                if (r.has("command") && !r.get("command").isJsonNull())
                    lastResult = execute(r.getAsJsonObject("command"));
                if (r.has("parcels") && r.get("parcels").isJsonObject()) {
                    JsonObject pr = r.getAsJsonObject("parcels");
                    // The acknowledgement is clamped to the size of the outbox last sent, so it
                    // can never exceed what was sent. A missing ack counts as 0.
                    CrownParcels.acknowledged(Math.min(sentParcels, pr.has("ack") ? pr.get("ack").getAsInt() : 0));
                    if (pr.has("pack")) CrownParcels.exchange(server, pr.getAsJsonArray("pack"));
                }
            }
            if (pending != null || server.m_129921_() % 100 != 0) return;
            URI uri = URI.create(endpoint);
            // The URL is checked on every send. Anything other than HTTPS to exactly this path,
            // with no query and no user info, aborts the poll with a warning.
            if (!"https".equals(uri.getScheme()) || !"/api/mc/railway".equals(uri.getPath()) || uri.getQuery() != null
                    || uri.getUserInfo() != null) throw new IllegalArgumentException("HTTPS /api/mc/railway URL required");
            JsonObject body = new JsonObject();
            body.add("snapshot", snapshot());
            if (lastResult != null) body.add("result", lastResult);
            JsonArray out = CrownParcels.outbox();
            // Recorded so the next response's acknowledgement can be clamped to it.
            sentParcels = out.size();
            body.add("parcels", out);
            String text = body.toString();
            String ts = Long.toString(System.currentTimeMillis() / 1000), nonce = UUID.randomUUID().toString();
            // The signature covers the method, the path, a timestamp in seconds, a fresh nonce and
            // the body's hash, joined by newlines, using ControlProtocol.mac with the secret.
            String sig = ControlProtocol.mac(key, "POST\n/api/mc/railway\n" + ts + "\n" + nonce + "\n" + ControlProtocol.sha(text));
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json").header("X-Auren-Ts", ts)
                    .header("X-Auren-Nonce", nonce).header("X-Auren-Sig", sig)
                    .POST(HttpRequest.BodyPublishers.ofString(text)).build();
            // Runs off the server thread. A status other than 200 or a body over 131072 characters
            // fails, and the payload string is accepted only if ControlProtocol.authentic verifies
            // its signature using this request's nonce.
            pending = HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
                if (response.statusCode() != 200 || response.body().length() > 131072)
                    throw new IllegalStateException("Poll refused");
                JsonObject envelope = JsonParser.parseString(response.body()).getAsJsonObject();
                String payload = envelope.get("payload").getAsString();
                if (!ControlProtocol.authentic(key, nonce, payload, envelope.get("signature").getAsString()))
                    throw new IllegalStateException("Bad response signature");
                return JsonParser.parseString(payload).getAsJsonObject();
            });
        } catch (Exception e) {
            // Also catches URL, parse and join failures, so one bad poll only delays the next
            // until a later multiple of 100.
            pending = null;
            if (!warned) AurenTrains.LOG.warn("Railway control unavailable ({})", e.getClass().getSimpleName());
            warned = true;
        }
    }

    static void start() {
        stopped = false;
        // Clears cached demand so the new run looks up the colony adapter again.
        TownDemand.reset();
    }

    static void stop() {
        stopped = true;
        // The in-flight request is cancelled, and clearing the journal makes the next execute open
        // it again.
        if (pending != null) pending.cancel(true);
        pending = null;
        lastResult = null;
        journal = null;
    }
}
