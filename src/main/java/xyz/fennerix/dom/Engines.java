/*
 * Keeps a table of engine blocks and their rates, loaded from engines.json, and tracks every such
 * block players place, tagging each as covered by a writ, fitted by a character who knows it, or
 * unlicensed. A server tick counter drives three jobs in turn: drain rebuilds the running set and
 * books draw per line, wear passes that set to an optional land-wear hook, and report posts
 * per-line totals and clears the booked draw. The running set rebuilt by drain is also what makes
 * nearby crops fail to grow. Breaking an engine forgets it and can teach a smith who dismantles
 * another character's engine.
 */
package xyz.fennerix.dom;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * Crown engines: blocks with a rate in engines.json. Placed engines are tracked as covered by a writ,
 * fitted by a character who knows them, or unlicensed; running engines draw on their line, wear the
 * land and spoil nearby crops, and a smith who dismantles another's engine learns it.
 */
public final class Engines {
    private Engines() {}

    /**
     * Block id, or "namespace:*" wildcard, mapped to a rate from 0 to 1000; only load replaces it,
     * and it does so all at once.
     */
    private static final Map<String, Integer> CROWN = new HashMap<>();
    /**
     * Exact block ids that are never engines, even when a CROWN wildcard would match them.
     */
    private static final Set<String> FOLK = new HashSet<>();
    /**
     * Display names by block id; latin falls back to a name built from the id when an entry is
     * missing.
     */
    private static final Map<String, String> LATIN = new HashMap<>();
    /** running engines by dimension, then by chunk, rebuilt at each drain */
    private static final Map<ResourceKey<Level>, Map<Long, List<BlockPos>>> RUNNING = new HashMap<>();
    /** draw pulled by running engines per line, not yet reported; the report clears it */
    private static final Map<String, Double> DRAWN = new HashMap<>();
    /**
     * Counts only the ticks on which active() is true, so the job schedule pauses while every
     * feature is off.
     */
    private static int tick;
    private static Method wearMethod;
    /**
     * Set after the first lookup so a missing wear hook is searched for once, not on every wear
     * pass.
     */
    private static boolean lookedForWear;

    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("auren-dom").resolve("engines.json");
    }

    /** Reads engines.json (writing the bundled default first if missing); returns "" or the error. */
    public static String load() {
        try {
            Path f = file();
            // The config folder may not exist yet on a first run, so it is created before the file
            // is checked.
            Files.createDirectories(f.getParent());
            if (!Files.exists(f)) {
                try (InputStream in = Engines.class.getResourceAsStream("/defaults/engines.json")) {
                    // The default is written to a temporary file and then moved into place, so an
                    // interrupted copy never leaves a half-written engines.json.
                    Path tmp = f.resolveSibling("engines.json.tmp");
                    Files.write(tmp, in.readAllBytes());
                    Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            JsonObject o = new Gson().fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
            // Everything is parsed into local tables first; the live tables are swapped only after
            // all checks pass, so a bad file throws before anything is cleared.
            Map<String, Integer> crown = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("crown").entrySet()) {
                int rate = e.getValue().getAsInt();
                if (rate < 0 || rate > 1000) {
                    throw new IllegalArgumentException("rate for " + e.getKey() + " must be 0 to 1000");
                }
                if (!e.getKey().contains(":")) {
                    throw new IllegalArgumentException("not a block id: " + e.getKey());
                }
                crown.put(e.getKey(), rate);
            }
            Set<String> folk = new HashSet<>();
            if (o.has("folk")) {
                for (JsonElement e : o.getAsJsonArray("folk")) folk.add(e.getAsString());
            }
            // Only exact ids are checked against crown; a folk id covered by a crown wildcard is
            // allowed, and rate then treats it as folk.
            for (String b : folk) {
                if (crown.containsKey(b)) {
                    throw new IllegalArgumentException(b + " is both crown and folk");
                }
            }
            Map<String, String> latin = new HashMap<>();
            if (o.has("latin")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("latin").entrySet()) {
                    latin.put(e.getKey(), e.getValue().getAsString());
                }
            }
            CROWN.clear();
            CROWN.putAll(crown);
            FOLK.clear();
            FOLK.addAll(folk);
            LATIN.clear();
            LATIN.putAll(latin);
            return "";
        } catch (Exception ex) {
            AurenDom.LOG.error("auren-dom: engines.json refused; what was loaded stands: {}", ex.toString());
            return ex.toString();
        }
    }

    /** The block's rate, falling back to a "namespace:*" entry; -1 if it is no crown engine. */
    public static int rate(String block) {
        if (block == null || FOLK.contains(block)) {
            return -1;
        }
        Integer r = CROWN.get(block);
        if (r != null) {
            return r;
        }
        // Wildcard fallback: for "mod:gear" with no exact entry, the lookup is "mod:*". An id
        // without a colon has no wildcard and gives -1.
        int colon = block.indexOf(':');
        r = colon < 0 ? null : CROWN.get(block.substring(0, colon) + ":*");
        return r == null ? -1 : r;
    }

    public static String latin(String block) {
        String l = LATIN.get(block);
        // Fallback name: "mod:water_wheel" gives "water wheel". An id without a colon has indexOf
        // -1, so the whole id is kept.
        return l != null ? l : block.substring(block.indexOf(':') + 1).replace('_', ' ');
    }

    static String id(Block b) {
        ResourceLocation k = ForgeRegistries.BLOCKS.getKey(b);
        return k == null ? null : k.toString();
    }

    /**
     * Tracking runs when any of the three engine features is on, so places and breaks are recorded
     * even while draw and wear are off.
     */
    static boolean active() {
        return DomConfig.on(DomConfig.ENGINES) || DomConfig.on(DomConfig.WRITS)
                || DomConfig.on(DomConfig.DISMANTLING);
    }

    /** Records a placed engine as covered by a writ with room, folk-fitted, or unlicensed. */
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.isCanceled() || !active() || !(e.getEntity() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String block = id(e.getPlacedBlock().m_60734_());
        if (rate(block) < 0) {
            return;
        }
        String character = AurenApi.characterId(p);
        EngineData d = EngineData.get(p.f_8924_);
        EngineData.Engine en = new EngineData.Engine();
        en.block = block;
        en.character = character == null ? "" : character;
        en.dim = level.m_46472_().m_135782_().toString();
        en.how = "none";
        // A writ is checked first and fitting second, so a character who knows the block still
        // uses up writ room when a writ has room.
        long writ = character == null ? 0L : writWithRoom(p, d);
        if (writ != 0L) {
            en.how = "writ";
            en.writ = writ;
        } else if (character != null && d.knows(character, block)) {
            en.how = "folk";
        }
        // Engines are keyed by dimension and position, so placing again at the same spot replaces
        // the older record.
        d.engines.put(EngineData.key(en.dim, e.getPos()), en);
        d.m_77762_();
        // The unlicensed warning and record need both the writs feature and a known character;
        // without a character the engine is still stored as "none", but silently.
        if ("none".equals(en.how) && DomConfig.on(DomConfig.WRITS) && character != null) {
            p.m_213846_(Component.m_237110_("auren_dom.engine.unlicensed", latin(block)).m_130940_(ChatFormatting.RED));
            Law.record(p, null, "unlicensed_engine", Law.place(p));
        } else if ("writ".equals(en.how)) {
            p.m_213846_(Component.m_237110_("auren_dom.engine.writ", latin(block)).m_130940_(ChatFormatting.GRAY));
        } else if ("folk".equals(en.how)) {
            p.m_213846_(Component.m_237110_("auren_dom.engine.folk", latin(block)).m_130940_(ChatFormatting.GRAY));
        }
    }

    /** The first of the player's writs valid on this island that still covers fewer engines than allowed; 0 if none. */
    static long writWithRoom(ServerPlayer p, EngineData d) {
        JsonObject s = Law.STATE.get(p.m_20148_());
        if (s == null || !s.has("writs") || !s.get("writs").isJsonArray()) {
            return 0L;
        }
        Places.Island here = p.m_9236_() == p.f_8924_.m_129783_() ? Places.islandAt(p.m_20185_(), p.m_20189_()) : null;
        for (JsonElement el : s.getAsJsonArray("writs")) {
            JsonObject w = el.getAsJsonObject();
            long id = w.get("id").getAsLong();
            int room = w.get("engines").getAsInt();
            // A writ with no island, or a null island, applies everywhere. When the player stands
            // on no island, here is null and island-bound writs are not skipped either.
            if (w.has("island") && !w.get("island").isJsonNull() && here != null
                    && !here.name().equalsIgnoreCase(w.get("island").getAsString())) {
                continue;
            }
            // Room is compared with the engines already covered by this writ, so a writ with room
            // 0 never matches, and one with room 2 covering 2 is passed over.
            if (d.coveredBy(id) < room) {
                return id;
            }
        }
        return 0L;
    }

    /** Records pump breaking, drops broken engines, and teaches a smith who dismantles another's engine. */
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled() || !(e.getPlayer() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String block = id(e.getState().m_60734_());
        if (block == null) {
            return;
        }
        // Pump breaking is logged and recorded for any pump block, whether or not it is a tracked
        // engine.
        if (DomConfig.on(DomConfig.PUMPS)
                && ((List<?>) DomConfig.PUMP_BLOCKS.get()).contains(block)) {
            AurenDom.LOG.warn("auren-dom: {} broke a pump at {}", p.m_36316_().getName(), e.getPos().m_123344_());
            Law.record(p, null, "pump_breaking", Law.place(p));
        }
        EngineData d = EngineData.get(p.f_8924_);
        String key = EngineData.key(level.m_46472_().m_135782_().toString(), e.getPos());
        // The record is removed whatever the dismantling setting, so a broken engine stops
        // counting toward its writ and stops running.
        EngineData.Engine en = d.engines.remove(key);
        if (en == null) {
            return;
        }
        d.m_77762_();
        String character = AurenApi.characterId(p);
        // Learning needs dismantling on, a known character, an engine placed by a different
        // character, and a smith trade. Breaking one's own engine teaches nothing.
        if (!DomConfig.on(DomConfig.DISMANTLING) || character == null || character.equals(en.character) || !smith(p)) {
            return;
        }
        Law.record(p, null, "dismantling", Law.place(p));
        // The dismantling is recorded even when the smith already knows the block; only the
        // schematic page and the lore call are skipped.
        if (d.knows(character, block)) {
            return;
        }
        d.learned.computeIfAbsent(character, k -> new HashSet<>()).add(block);
        ItemStack page = new ItemStack(AurenDom.CROWN_SCHEMATIC.get());
        page.m_41784_().m_128359_("part", block);
        page.m_41784_().m_128359_("latin", latin(block));
        // If the page does not fit in the inventory it is dropped at the player instead.
        if (!p.m_150109_().m_36054_(page)) {
            p.m_36176_(page, false);
        }
        p.m_213846_(Component.m_237110_("auren_dom.engine.learned", latin(block)).m_130940_(ChatFormatting.GOLD));
        Map<String, Object> b = Law.who(p);
        b.put("part", block);
        b.put("latin", latin(block));
        Law.call("lore", b);
    }

    static boolean smith(ServerPlayer p) {
        RosterCharacter c = AurenApi.character(p);
        if (c == null || c.trade == null) {
            return false;
        }
        // Trades are compared without regard to case, so "Smith" matches a configured "smith".
        for (String t : (List<String>) DomConfig.SMITH_TRADES.get()) {
            if (t.equalsIgnoreCase(c.trade)) {
                return true;
            }
        }
        return false;
    }

    /** Drain every 1200 ticks, wear every 72000, report every 6000 (offset by 100). */
    public static void tick(MinecraftServer server) {
        if (!active()) {
            return;
        }
        tick++;
        // 1200 ticks is one minute at the standard 20 ticks per second. That is why drain books
        // rate / 60 each time, and why wear runs every 72000 ticks, once an hour.
        if (tick % 1200 == 0 && DomConfig.on(DomConfig.ENGINES)) {
            drain(server);
        }
        if (tick % 72000 == 0 && DomConfig.on(DomConfig.ENGINES)) {
            wear(server);
        }
        // The offset keeps report off the drain ticks: 6000 is a multiple of 1200, so reports fall
        // at 100, 6100, 12100 and so on, just after a drain.
        if (tick % 6000 == 100) {
            report(server);
        }
    }

    /** Rebuilds RUNNING from loaded engines, forgets replaced ones, and books overworld draw per line. */
    static void drain(MinecraftServer server) {
        EngineData d = EngineData.get(server);
        // RUNNING is rebuilt from scratch, so crop checks and wear see the running set only as of
        // the last drain, up to a minute old.
        RUNNING.clear();
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, EngineData.Engine> me : d.engines.entrySet()) {
            EngineData.Engine en = me.getValue();
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(en.dim)));
            BlockPos pos = EngineData.pos(me.getKey());
            // Engines in a missing dimension or an unloaded chunk are skipped but kept; only a
            // loaded position holding a different block counts as gone.
            if (level == null || !level.m_46749_(pos)) {
                continue;
            }
            if (!en.block.equals(id(level.m_8055_(pos).m_60734_()))) {
                // Gone keys are removed after the loop, because removing during iteration of
                // d.engines would break the iterator.
                gone.add(me.getKey());
                continue;
            }
            // Grouped by dimension, then by chunk, using block coordinates shifted right by 4, so
            // crop checks only look at nearby chunks of their own level.
            RUNNING.computeIfAbsent(level.m_46472_(), k -> new HashMap<>())
                    .computeIfAbsent(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4),
                            k -> new ArrayList<>()).add(pos);
            int rate = rate(en.block);
            // Only overworld engines with a positive rate draw. For example, rate 120 books 2.0
            // per drain on the line at the engine, and nothing is booked when no line is found
            // there.
            if (rate > 0 && level.m_46472_() == Level.f_46428_) {
                String line = AurenApi.drawAtPlace(level, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, rate / 60.0);
                if (line != null) {
                    DRAWN.merge(line, rate / 60.0, Double::sum);
                }
            }
        }
        if (!gone.isEmpty()) {
            gone.forEach(d.engines::remove);
            d.m_77762_();
        }
    }

    /** Wears the land through EardApi, looked up reflectively if present; one call per 256-block square. */
    static void wear(MinecraftServer server) {
        int points = DomConfig.WEAR_PER_HOUR.get();
        if (points <= 0) {
            return;
        }
        if (!lookedForWear) {
            lookedForWear = true;
            try {
                wearMethod = Class.forName("xyz.fennerix.eard.EardApi").getMethod("wear",
                        ServerLevel.class, double.class, double.class, int.class);
            } catch (ReflectiveOperationException | LinkageError ex) {
                wearMethod = null;
            }
        }
        if (wearMethod == null) {
            return;
        }
        Set<Long> squares = new HashSet<>();
        ServerLevel level = server.m_129783_();
        // One wear call per 256-block square. For x 300 and z -10, floorDiv gives 1 and -1, and
        // the key is 1 shifted into the high 32 bits XOR 0xFFFFFFFF in the low 32 bits. Later
        // engines in the same square are skipped.
        for (List<BlockPos> ps : RUNNING.getOrDefault(Level.f_46428_, Map.of()).values()) for (BlockPos pos : ps) {
            if (!squares.add((long) Math.floorDiv(pos.m_123341_(), 256) << 32
                    ^ (Math.floorDiv(pos.m_123343_(), 256) & 0xFFFFFFFFL))) {
                continue;
            }
            try {
                // A failed invoke is ignored, so one square's error does not stop the rest.
                wearMethod.invoke(null, level, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, points);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /** A running engine near a growth attempt raises the odds it fails. */
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre e) {
        if (RUNNING.isEmpty() || e.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY
                || !DomConfig.on(DomConfig.ENGINES) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos c = e.getPos();
        int r = DomConfig.ENGINE_RADIUS.get();
        // Chunks to search on each side. For radius 24, 24 >> 4 = 1, plus 1 gives 2, a 5 by 5
        // block of chunks around the crop's chunk.
        int cr = (r >> 4) + 1;
        int n = 0;
        int cx = c.m_123341_() >> 4, cz = c.m_123343_() >> 4;
        Map<Long, List<BlockPos>> running = RUNNING.get(level.m_46472_());
        if (running == null) {
            return;
        }
        for (int dx = -cr; dx <= cr; dx++) for (int dz = -cr; dz <= cr; dz++) {
            List<BlockPos> ps = running.get(ChunkPos.m_45589_(cx + dx, cz + dz));
            if (ps == null) {
                continue;
            }
            // Squared distance is compared with r * r, which avoids a square root while keeping a
            // round radius.
            for (BlockPos p : ps) if (p.m_123331_(c) <= (double) r * r) {
                n++;
            }
        }
        // Failure odds grow by 0.25 per engine in range and are capped at 0.8. One engine gives
        // 0.25, three give 0.75, and four or more give 0.8.
        if (n > 0 && level.f_46441_.m_188500_() < Math.min(0.8, 0.25 * n)) {
            e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    /** Posts overworld engine counts, rates and unreported draw per line. */
    static void report(MinecraftServer server) {
        EngineData d = EngineData.get(server);
        ServerLevel ow = server.m_129783_();
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (Map.Entry<String, EngineData.Engine> me : d.engines.entrySet()) {
            EngineData.Engine en = me.getValue();
            // Only overworld engines are counted, because the line lookup uses the overworld.
            if (!"minecraft:overworld".equals(en.dim)) {
                continue;
            }
            BlockPos pos = EngineData.pos(me.getKey());
            String line = AurenApi.lineAt(ow, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
            if (line == null) {
                continue;
            }
            // Slots hold, in order: total engines, unlicensed, folk-fitted, and the sum of rates.
            // A negative rate from a block dropped from the config counts as 0.
            int[] c = counts.computeIfAbsent(line, k -> new int[4]);
            c[0]++;
            if ("none".equals(en.how)) c[1]++;
            if ("folk".equals(en.how)) c[2]++;
            c[3] += Math.max(0, rate(en.block));
        }
        // a line without engines left but draw unflushed still shows the draw
        for (String line : DRAWN.keySet()) {
            counts.computeIfAbsent(line, k -> new int[4]);
        }
        // With no engines on any line and no booked draw, nothing is posted, and DRAWN stays as it
        // is.
        if (counts.isEmpty()) {
            return;
        }
        // The draw is copied and cleared before posting, so draw booked while the post is in
        // flight is not lost or counted twice.
        Map<String, Double> drawn = new HashMap<>(DRAWN);
        DRAWN.clear();
        List<Map<String, Object>> lines = new ArrayList<>();
        counts.forEach((lineName, count) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("line", lineName);
            m.put("crown", count[0]);
            m.put("unlicensed", count[1]);
            m.put("folk_fitted", count[2]);
            m.put("wylm_hour", count[3]);
            // Rounded to two places: 3.14159 becomes 314.159 after multiplying, rounds to 314,
            // then becomes 3.14.
            m.put("drawn", Math.round(drawn.getOrDefault(lineName, 0.0) * 100.0) / 100.0);
            lines.add(m);
        });
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("lines", lines);
        AurenHttp.post("/api/mc/engines", body).thenAccept(r -> {
            if (!(r instanceof ApiResult.Ok)) {
                // failed post: the draw is put back for the next report
                AurenServer.onServerThread(server, () -> drawn.forEach((k, v) -> DRAWN.merge(k, v, Double::sum)));
            }
        });
    }

    /**
     * Gives one summary line: stored engines with counts by how they were licensed, the size of
     * the running set, how many characters have learned engines, and the draw not yet reported.
     */
    static List<String> describe(MinecraftServer server) {
        EngineData d = EngineData.get(server);
        Map<String, Integer> by = new HashMap<>();
        for (EngineData.Engine en : d.engines.values()) {
            by.merge(en.how, 1, Integer::sum);
        }
        List<String> out = new ArrayList<>();
        out.add("engines: " + d.engines.size() + " " + by + "; running "
                + RUNNING.values().stream().flatMap(m -> m.values().stream()).mapToInt(List::size).sum()
                + "; learned by " + d.learned.size() + " character(s); unreported " + DRAWN);
        return out;
    }
}
