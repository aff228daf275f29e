/*
 * Pushes character and world state from the game to the site's /api/mc/wending endpoint, and pulls
 * a character's starting state from it. prepare must mark a character siteReady, either through a
 * 404 or an accepted remote state, before push or flush will send it. flush rotates through
 * pending characters a few at a time, and push builds the sync body with awakening and otherworld
 * nested inside it. world sends the global export and, once that request completes, chronicle
 * drains the outbox file from a saved byte offset. Static sets and flags allow at most one request
 * per character and one world export at a time, and every reply is handled back on the server via
 * execute.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.otherworld.LineMap;
import xyz.fennerix.auren.otherworld.Ow;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.show.ShowRelics;
import xyz.fennerix.auren.soul.Souls;
import xyz.fennerix.wending.core.Matter;

/** Game-to-site export: character preparation and sync, a small cycling changed-character schedule, world state and the Chronicle outbox. */
public final class SiteSync {
    /**
     * Records the tick of each character's last prepare request. A missing id defaults to -200, so
     * a first request at any tick of 0 or more passes the 200-tick check.
     */
    private static final Map<String, Integer> attempted = new HashMap<>();
    /**
     * Holds the ids whose prepare request has not yet been answered.
     */
    private static final Set<String> preparing = new HashSet<>();

    /**
     * A 404 from the site marks the character ready for local play. Any outage/conflict
     * fails closed, and only one request per character is allowed every 200 ticks.
     */
    public static void prepare(ServerPlayer p) {
        if (!Config.on("siteSync")) return;
        String id = Mana.id(p); if (id == null) return;
        // Returns early when the character is already ready, when a request is still open, or when
        // the window has not passed. With a request at tick 1000, a call at 1150 gives 150 < 200
        // and returns, while a call at 1200 proceeds.
        CompoundTag t = Mana.state(p); if (t.m_128471_("siteReady") || preparing.contains(id) || p.f_8924_.m_129921_() - attempted.getOrDefault(id, -200) < 200) return;
        // Both are recorded before posting, so a call made while the request is open sees
        // preparing and returns.
        preparing.add(id); attempted.put(id, p.f_8924_.m_129921_());
        AurenHttp.post("/api/mc/wending", Map.of("action", "character", "character_id", id)).thenAccept(result ->
            p.f_8924_.execute(() -> {
                // Cleared on every outcome. A failed or empty reply leaves siteReady unset, so the
                // next prepare after the window retries.
                preparing.remove(id);
                if (result instanceof ApiResult.Refused<?> deniedCharacter && deniedCharacter.status() == 404) {
                    t.m_128379_("siteReady", true); State.get(p.f_8924_).changed(t); return;
                }
                // Any other refusal, or an outage, returns without marking the character ready;
                // this is the fail-closed path.
                if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null) return;
                try {
                    JsonObject j = ok.body();
                    // Validate the remote state; only a character without local progress adopts
                    // the site's values, otherwise bent and revision must agree with the site.
                    String bent = Matter.Kind.valueOf(j.get("bent").getAsString()).name();
                    long revision = j.get("revision").getAsLong();
                    double max = j.get("manaMax").getAsDouble(), mana = j.get("mana").getAsDouble();
                    // Range rules: revision at least 1, max finite within 1..100000, mana finite
                    // within 0..max. For example, max 100 with mana 120 throws, is logged by the
                    // catch, and leaves the character not ready. An unknown bent or a missing
                    // field throws the same way.
                    if (revision < 1 || !Double.isFinite(max) || max < 1 || max > 100000
                            || !Double.isFinite(mana) || mana < 0 || mana > max) throw new IllegalArgumentException("invalid remote state");
                    // Local progress means nonzero xp, any Toll mark, or a licence.
                    if (t.m_128454_("xp") != 0 || !State.strings(t, "marks").isEmpty() || t.m_128471_("licence")) {
                        // With local progress the site may not be ahead. A local revision of 5
                        // accepts a site revision of 5, but a site revision of 6, or a different
                        // bent, is logged and leaves the character not ready.
                        if (!t.m_128461_("bent").equals(bent) || revision > t.m_128454_("revision")) {
                            Wending.LOG.error("[Wending] Local/site character conflict {}; restore the matching world backup before enabling work", id);
                            return;
                        }
                    } else {
                        t.m_128359_("bent", bent); t.m_128347_("max", max); t.m_128347_("mana", mana); t.m_128379_("licence", j.get("licence").getAsBoolean());
                        Set<String> skills = new HashSet<>();
                        // Each skill must be 1 to 48 lowercase letters or underscores, and a
                        // single bad entry aborts the adoption through the catch.
                        for (JsonElement s : j.getAsJsonArray("skills")) { String v = s.getAsString(); if (!v.matches("[a-z_]{1,48}")) throw new IllegalArgumentException("invalid remote skill"); skills.add(v); }
                        // The bent's own skill is always added, so a bent named X adds x_bent.
                        skills.add(bent.toLowerCase(Locale.ROOT) + "_bent"); State.set(t, "skills", skills);
                        for (JsonElement m : j.getAsJsonArray("tollMarks")) { if (!Forbidden.MARKS.contains(m.getAsString())) throw new IllegalArgumentException("invalid remote Toll"); State.add(t, "marks", m.getAsString()); }
                        // Taking the max keeps the local revision from ever moving backwards.
                        t.m_128356_("revision", Math.max(revision, t.m_128454_("revision")));
                    }
                    // Both accepted branches end here, marking the character ready and reporting
                    // the tag as changed.
                    t.m_128379_("siteReady", true); State.get(p.f_8924_).changed(t);
                } catch (RuntimeException e) { Wending.LOG.error("[Wending] Rejected character state {}", id, e); }
            }));
    }

    /**
     * Holds the ids with a sync request outstanding. push adds them, the reply callback removes
     * them, and flush skips them.
     */
    private static final Set<String> inFlight = new HashSet<>();

    /**
     * The awakening block sent with a character sync. Formulas and Toll marks are listed only
     * when the character chose to show them.
     */
    static Map<String, Object> awakening(MinecraftServer server, String id, CompoundTag t) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("road", Wake.road(t));
        Set<String> book = State.strings(t, "formulas");
        out.put("formulas", book.size());
        // The formula count is always sent, but the names are listed only when the book is shown.
        out.put("shownFormulas", t.m_128471_("showFormulas") ? new ArrayList<>(book) : List.of());
        // strange formulas are listed even when the book itself is hidden
        out.put("strange", book.stream().filter(f -> Formulas.get(f) != null && Formulas.get(f).strange()).toList());
        Set<String> marks = State.strings(t, "marks");
        out.put("publicMarks", t.m_128471_("showToll") ? new ArrayList<>(marks) : List.of());
        // Relics by registry walk: every relic whose record names this character as holder.
        List<String> relics = new ArrayList<>();
        CompoundTag reg = Relics.registry(server);
        for (String rid : reg.m_128431_()) for (Tag r : reg.m_128437_(rid, 10))
            if (((CompoundTag) r).m_128461_("holder").equals(id) && !relics.contains(rid)) relics.add(rid);
        out.put("relics", relics);
        List<String> kept = new ArrayList<>();
        // Entries of the witness compound's kept list are sent as their string forms.
        t.m_128469_("witness").m_128437_("kept", 8).forEach(x -> kept.add(x.m_7916_()));
        out.put("witness", kept);
        out.put("otherworld", otherworld(server, id, t));
        return out;
    }

    /**
     * The character's Otherworld ledger. Optional subsystems are probed by reflection and fall
     * back to empty values when they are absent. {@code geas} is sent only when the character
     * set showGeas.
     */
    static Map<String, Object> otherworld(MinecraftServer server, String id, CompoundTag t) {
        Map<String, Object> out = new LinkedHashMap<>();
        // patron and step are always sent; risen excludes fallen and pending entries
        Souls.Soul soul = AurenApi.soul(server, id);
        out.put("patron", soul == null ? "" : soul.patron);
        // patronStep is clamped to 0..5, so 7 sends 5 and -2 sends 0. Without a soul, the body
        // sends an empty patron, step 0 and no godsblood.
        out.put("step", soul == null ? 0 : Math.max(0, Math.min(5, soul.patronStep)));
        out.put("godsblood", soul != null && soul.more.m_128471_("godsblood"));
        boolean risen = false;
        try {
            Class<?> ladder = Class.forName("xyz.fennerix.galdor.gods.Ladder");
            // Ladder is looked up by name, so this class does not link against it; any failure in
            // the lookup leaves risen false.
            Method m = ladder.getDeclaredMethod("world", MinecraftServer.class); m.setAccessible(true);
            Object d = m.invoke(null, server);
            Field f = d.getClass().getDeclaredField("t"); f.setAccessible(true);
            CompoundTag r = ((CompoundTag) f.get(d)).m_128469_("risen").m_128469_(id);
            // risen needs a non-empty entry for this id that has no fallen flag and no pending
            // key.
            risen = !r.m_128456_() && !r.m_128471_("fallen") && !r.m_128441_("pending");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { /* galdor absent: no ladder at all */ }
        out.put("risen", risen);
        out.put("geas", soul != null && soul.more.m_128471_("showGeas") ? soul.more.m_128461_("geas") : "");
        // fey debts: summed over all creditors, capped at 999
        int debts = 0;
        try {
            // ElfData is reached the same way; if it fails, debts stays at what was summed so far.
            Object ed = Class.forName("xyz.fennerix.elfhame.ElfData").getMethod("get", MinecraftServer.class).invoke(null, server);
            CompoundTag dc = (CompoundTag) ed.getClass().getMethod("character", String.class).invoke(ed, id);
            for (String k : dc.m_128469_("debts").m_128431_()) debts += dc.m_128469_("debts").m_128451_(k);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { /* no elfhame in this pack */ }
        // For example, debts of 600 and 500 sum to 1100 and send 999.
        out.put("feyDebts", Math.min(999, debts));
        // extra relics: ShowRelics registry walk, holder == this character (nothing of
        // auren_wending:*), at most 32.
        List<String> relics = new ArrayList<>();
        CompoundTag reg = ShowRelics.registry(server);
        for (String rid : reg.m_128431_()) {
            if (rid.startsWith("auren_wending:")) continue;
            for (Tag r : reg.m_128437_(rid, 10))
                if (((CompoundTag) r).m_128461_("holder").equals(id) && !relics.contains(rid) && relics.size() < 32) relics.add(rid);
        }
        out.put("relics", relics);
        return out;
    }

    private static long chronicleSent = -1;
    /**
     * Set just before posting and cleared in the callback, so world returns early until the
     * current export completes.
     */
    private static boolean worldInFlight;
    /**
     * Holds flush's rotation position; it is reduced modulo the roster size after each call.
     */
    private static int cursor;

    /**
     * The world-wide export: bestiary, relic houses, every library's shelf (titles and formula
     * counts) and the Otherworld atlas. Runs only with siteSync and chronicle on, one request at
     * a time; the Chronicle outbox follows once the request completes.
     */
    public static void world(MinecraftServer server) {
        if (!Config.on("siteSync") || !Config.on("chronicle") || worldInFlight) return;
        State data = State.get(server);
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("action", "world");
        b.put("bestiary", toJson(data.world("bestiary")));
        Map<String, Object> relics = new LinkedHashMap<>();
        CompoundTag reg = Relics.registry(server);
        for (String rid : reg.m_128431_()) relics.put(rid, reg.m_128437_(rid, 10).stream()
            .map(r -> (CompoundTag) r).map(rr -> { String h = rr.m_128461_("holder");
                // A holder of house:ash sends ash; any other holder falls back to the record's
                // house key.
                return Map.of("house", h.startsWith("house:") ? h.substring(6) : rr.m_128461_("house")); })
            .toList());
        b.put("relics", relics);
        Map<String, Object> lib = new LinkedHashMap<>();
        CompoundTag libs = data.world("libraries");
        for (String h : libs.m_128431_())
            lib.put(h, libs.m_128469_(h).m_128437_("books", 10).stream().map(x -> (CompoundTag) x)
                .map(bk -> Map.<String, Object>of("title", bk.m_128461_("title"),
                    "formulas", bk.m_128437_("formulas", 8).size())).toList());
        b.put("libraries", lib);
        // the Otherworld's atlas: lines and knots when the line map is enabled, the met map, and
        // whether Elfhame is open.
        Map<String, Object> owp = new LinkedHashMap<>();
        if (Ow.on("lines.map")) {
            JsonObject fromWorld = LineMap.build(server);
            // Gson turns the JSON arrays into plain lists, so the body map holds only ordinary
            // Java values.
            owp.put("lines", new Gson().fromJson(fromWorld.get("lines"), List.class));
            owp.put("knots", new Gson().fromJson(fromWorld.get("knots"), List.class));
        }
        CompoundTag met = OwData.get(server).section("met");
        Map<String, String> metOut = new LinkedHashMap<>();
        for (String k : met.m_128431_()) metOut.put(k, met.m_128461_(k));
        owp.put("met", metOut);
        owp.put("elfhameOpen", OwData.get(server).root.m_128471_("elfhameOpen"));
        b.put("otherworld", owp);
        // Set only after the body is built, so an exception while building it leaves the flag
        // clear.
        worldInFlight = true;
        AurenHttp.post("/api/mc/wending", b).thenAccept(r -> server.execute(() -> {
            // Cleared whatever the result, then the outbox is flushed, so chronicle follows each
            // completed export.
            worldInFlight = false;
            chronicle(server);
        }));
    }

    /** NBT to JSON for the bestiary: compounds recurse, numbers stay numeric, everything else becomes its string form. */
    static Object toJson(CompoundTag t) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : t.m_128431_()) {
            Tag v = t.m_128423_(k);
            // Nested compounds recurse, numeric tags keep their number, and lists and strings fall
            // through to the string branch.
            if (v instanceof CompoundTag c) o.put(k, toJson(c));
            else if (v instanceof NumericTag nt) o.put(k, nt.m_7046_());
            else o.put(k, v.m_7916_());
        }
        return o;
    }

    /**
     * Reads up to 50 outbox lines starting at the saved byte offset and posts them; the offset
     * moves only after an Ok reply.
     */
    static void chronicle(MinecraftServer server) {
        Path file = Chronicle.outbox(server);
        if (!Files.exists(file)) return;
        State data = State.get(server);
        long offset = data.world.m_128454_("chronicleOffset");
        List<Object> events = new ArrayList<>();
        long next = offset;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            in.seek(offset);
            // Each outbox record is a single-line JSON object; readLine parses it as Latin-1 and
            // we re-decode UTF-8 so an authored "ó" reaches the site intact, not as mojibake. The
            // 50-cap leaves the unsent tail for the next flush.
            for (String line; events.size() < 50 && (line = in.readLine()) != null; ) {
                // next marks the end of the last line consumed, blank lines included, so blank
                // lines are skipped without being reread.
                next = in.getFilePointer();
                if (!line.isBlank()) events.add(JsonParser.parseString(
                    new String(line.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8)));
            }
        } catch (IOException | RuntimeException e) {
            // A read error, or a line that fails to parse, drops the whole batch and keeps the
            // offset, so the next call starts again at the same line.
            Wending.LOG.warn("[Wending] Chronicle outbox unreadable; will retry", e);
            return;
        }
        if (events.isEmpty()) return;
        // sentTo is a copy of next captured for the callback, which stores it as the new offset.
        long sentTo = next;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", "chronicle");
        body.put("events", events);
        AurenHttp.post("/api/mc/wending", body).thenAccept(r -> server.execute(() -> {
            // A non-Ok reply keeps the old offset, so the same events are sent again on the next
            // flush.
            if (r instanceof ApiResult.Ok) { data.world.m_128356_("chronicleOffset", sentTo); data.m_77762_(); }
        }));
    }

    public static void push(ServerPlayer p) {
        // A player without a character id is ignored.
        String id = Mana.id(p); if (id != null) push(p.f_8924_, id, Mana.state(p));
    }

    /**
     * Clears only the in-memory guards and the rotation; flags stored in character tags, such as
     * siteReady and pendingSync, are left as they are.
     */
    public static void reset() { inFlight.clear(); preparing.clear(); attempted.clear(); cursor = 0; }

    public static void flush(MinecraftServer server) {
        if (!Config.on("siteSync")) return;
        // Push up to four pending characters per call, rotating through the sorted roster.
        State data = State.get(server);
        // Sorting gives a stable order for the cursor to rotate through.
        List<String> ids = data.characters.entrySet().stream()
            .filter(e -> e.getValue().m_128471_("pendingSync") && e.getValue().m_128471_("siteReady")
                && !e.getValue().m_128461_("bent").isEmpty() && !inFlight.contains(e.getKey()))
            .map(Map.Entry::getKey).sorted().toList();
        if (ids.isEmpty()) return;
        int count = Math.min(4, ids.size());
        for (int i = 0; i < count; i++) {
            // With six ids and cursor 4, this sends indices 4, 5, 0 and 1, and the cursor becomes
            // 2. The list is rebuilt on each call without in-flight ids, so the cursor is only an
            // approximate position in it.
            String id = ids.get((cursor + i) % ids.size());
            push(server, id, data.characters.get(id));
        }
        cursor = (cursor + count) % ids.size();
    }

    private static void push(MinecraftServer server, String id, CompoundTag t) {
        if (!Config.on("siteSync")) return;
        // Only characters prepared against the site, with a bent and pending changes, are sent;
        // one request per character at a time.
        if (!t.m_128471_("siteReady") || t.m_128461_("bent").isEmpty() || !t.m_128471_("pendingSync") || !inFlight.add(id)) return;
        // The revision is captured before posting, so the reply can tell whether the character
        // changed in the meantime.
        long revision = t.m_128454_("revision");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", "sync"); body.put("character_id", id); body.put("revision", revision);
        body.put("bent", t.m_128461_("bent")); body.put("skills", State.strings(t, "skills"));
        body.put("mana", t.m_128459_("mana")); body.put("manaMax", t.m_128459_("max"));
        body.put("licence", t.m_128471_("licence")); body.put("tollMarks", State.strings(t, "marks"));
        Map<String, String> reasons = new LinkedHashMap<>(); CompoundTag rt = t.m_128469_("removalReasons");
        for (String key : rt.m_128431_()) reasons.put(key, rt.m_128461_(key));
        body.put("removalReasons", reasons);
        // awakening is sent when the book feature is on or the character has already woken
        if (Config.on("book") || Wake.seen(t))
            body.put("awakening", awakening(server, id, t));
        AurenHttp.post("/api/mc/wending", body).thenAccept(r -> server.execute(() -> {
            inFlight.remove(id);
            // pendingSync is cleared only on Ok and only if the revision is unchanged since the
            // body was built. If a change raised the revision meanwhile, the character stays
            // pending and a later flush sends the newer state.
            if (r instanceof ApiResult.Ok && t.m_128454_("revision") == revision) {
                t.m_128379_("pendingSync", false); State.get(server).m_77762_();
            }
        }));
    }
}
