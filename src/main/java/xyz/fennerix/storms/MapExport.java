/*
 * Exports the live weather as JSON files written next to the configured radar file. `tick` runs on
 * the server thread. It lays out a cell grid around the world border, reads the ground a slice per
 * tick, samples storms every twenty ticks into rain buckets and loop frames, and at the configured
 * interval builds every payload from that shared static state. The disk writes, forecast builds
 * and timeline renders are handed to a single daemon thread. The `writing` flag keeps only one
 * such job in flight. `groundAt`, `strike`, `onEntityJoin` and `forecastLines` let other code read
 * the grids or feed lightning in.
 */
package xyz.fennerix.storms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;
import weather2.weathersystem.wind.WindManager;

/**
 * Writes the live weather to JSON files beside the configured radar file, for an
 * external map: storms, fronts, air events, pressure, rain accumulation,
 * lightning and forecasts. Files are replaced atomically, off the server thread.
 *
 * <p>The air layers (CAPE, temperature, shear, land) are packed as base64 grids;
 * the rain grids are additionally run-length encoded over their empty cells.</p>
 */
final class MapExport {

    /**
     * Every field is static and shared between the server thread, which fills it, and the writer
     * thread, which only receives values captured before the job is queued.
     */
    private MapExport() {}

    /** Per-tick work ceiling for reading the ground, so a fresh world never stalls the server. */
    private static final long BUDGET_NANOS = 2_000_000;
    /** Number of recent storm frames kept for the map's loop. */
    private static final int FRAMES = 16;
    /** Game ticks between two loop frames. */
    private static final int FRAME_TICKS = 600;
    /** Lightning kept for the map, which shows recent strikes fading out. */
    private static final long LIGHTNING_KEEP_MS = 15 * 60 * 1000L;
    /** Ticks in one game hour; rain is accumulated in one bucket per game hour. */
    private static final long GAME_HOUR = 1000L;
    /** Dry ticks after which a cell's storm total starts again from zero. */
    private static final long STORM_RESET = 12000L;

    private static final Gson GSON = new Gson();
    /** Off the server thread, so a slow disk stalls neither the tick nor the next write. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        // The thread is a daemon, so a queued write never keeps the JVM from exiting.
        Thread t = new Thread(r, "Auren-MapRadar");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set by the compareAndSet in `tick` when a job is queued, and cleared either in the job's
     * finally block or when building the snapshot throws, so exports never overlap.
     */
    private static final AtomicBoolean writing = new AtomicBoolean();
    /** Background map layers that drift only when the season does (climate, humidity, biome). */
    private static int nx;
    private static int nz;
    /**
     * Block size of one ground cell. `x0`, `z0` are the grid corner's world coordinates, always a
     * multiple of `cell` after `layout`. Cell (i, j) is stored at index j*nx+i and sampled at its
     * centre.
     */
    private static int cell;
    private static int x0;
    private static int z0;
    /**
     * Degrees C per cell, re-read whenever the sub-season changes. `humid` and `land` are filled
     * only on the first pass after a layout.
     */
    private static float[] ground;
    private static float[] humid;
    private static byte[] land;
    /** Biome of each cell, read on the first pass. */
    private static Holder<Biome>[] biomes = new Holder[0];
    /** The ground temperature a different season would have here, for the forecast's timeline. */
    private static final Map<String, float[]> seasonal = new ConcurrentHashMap<>();
    /**
     * Count of cells read so far, which is also the index of the next one. The grid counts as
     * complete only when this equals nx*nz. A layout change or a season change resets it to zero.
     */
    private static int filled;
    /**
     * True until the first full read after a layout. While true, `groundAt` returns null and
     * `warmSeasons` does nothing.
     */
    private static boolean firstPass = true;
    /**
     * Sub-season the ground was last read for. Any mismatch with the current one restarts
     * `readGround` from cell zero.
     */
    private static String groundSeason = "";
    /** The rain grid has its own cell size. */
    private static int pnx;
    /**
     * Rain grid size in cells. `layout` derives it so the rain grid covers the same area as the
     * ground grid at `pcell` blocks per cell.
     */
    private static int pnz;
    private static int pcell;
    /** One accumulator per game hour of the last day. */
    private static float[][] hourly;
    /**
     * Rain since the cell last went dry for more than STORM_RESET ticks, in the same units as the
     * hourly buckets.
     */
    private static float[] stormTotal;
    /**
     * Tick of the last rain per rain cell. `layout` seeds it far in the past, so the first rain
     * always starts a fresh storm total.
     */
    private static long[] lastWet;
    /**
     * The hour bucket currently being filled. The -1 marks "none yet", which makes `accumulate`
     * clear all 24 buckets on its first call.
     */
    private static long hourNow = -1;

    /** Recent storm frames for the map's loop. */
    private static final Deque<JsonObject> frames = new ArrayDeque<>();
    /** Recent lightning as {x, z, epochMs}. */
    private static final Deque<long[]> lightning = new ArrayDeque<>();

    /**
     * Tick of the last export. An export is due when the configured number of seconds (times 20
     * ticks) has passed, or when the clock has gone backwards.
     */
    private static long lastExport;
    /**
     * Starts one interval in the past, so the very first storm sample already records a loop
     * frame.
     */
    private static long lastFrame = -FRAME_TICKS;
    /**
     * Counts snapshots built. Its residues pick the slower payloads: air and forecast when
     * divisible by 4, day forecast when divisible by 20, the real timeline at 12 modulo 20.
     */
    private static long exports;
    /**
     * Starts far in the past, so the first tick always checks whether the output folder exists.
     */
    private static long folderCheckedAt = -100_000;
    /**
     * Cached result of the folder check. While false, nothing is sampled or written.
     */
    private static boolean folderThere;
    /**
     * Volatile because the writer thread sets it while other threads may read it.
     */
    private static volatile boolean timelineWritten;
    /**
     * Set on the writer thread and read in `tick` on the server thread. Until it becomes true,
     * every eligible export asks for the real timeline.
     */
    private static volatile boolean timeline24Written;

    /**
     * Drives everything once per server tick, in a fixed order. It checks the folder, updates the
     * layout, samples storms and frames, reads the ground, and finally builds and queues an
     * export. Each stage returns early when it is not due, so a missing folder, an unfinished
     * ground read or a write still in flight all skip the export for this tick.
     */
    static void tick(MinecraftServer server) {
        if (!StormConfig.MAP_RADAR.get()) return;
        ServerLevel level = server.m_129783_();
        long now = level.m_46467_();

        Path file = Paths.get(StormConfig.MAP_RADAR_FILE.get());
        // The folder is rechecked at most every 600 ticks, and immediately if the clock is now
        // earlier than the last check.
        if (now - folderCheckedAt > 600 || now < folderCheckedAt) {
            folderCheckedAt = now;
            Path dir = file.toAbsolutePath().getParent();
            folderThere = dir != null && Files.isDirectory(dir);
        }
        // No folder means no sampling either, so the rain buckets and frames do not advance while
        // the map is not being written.
        if (!folderThere) return;

        // Runs before any grid is touched, because a border or config change reallocates every
        // array and resets `filled`.
        layout(level);
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        WeatherState state = WeatherState.get(level);
        String season = Seasons.subSeason(level);
        // `storms` reads this field rather than taking a parameter, so it must be set before the
        // sampling below and before the snapshot further down.
        cellNow = now;

        // Storms are sampled once every twenty ticks.
        if (wm != null && server.m_129921_() % 20 == 0) {
            // The same storm list feeds both the rain accumulation and the loop frame, so both
            // describe the same moment.
            List<Storm> storms = storms(wm, state, season);
            accumulate(storms, now);
            // A frame is taken every FRAME_TICKS ticks. With 16 frames kept, the loop spans 9600
            // ticks. A clock that has gone backwards starts a new frame at once.
            if (now - lastFrame >= FRAME_TICKS || now < lastFrame) {
                lastFrame = now;
                JsonObject f = new JsonObject();
                // The epoch in seconds is stored so `snapshot` can later turn it into an age, in
                // the frame's `ago` field.
                f.addProperty("epoch", System.currentTimeMillis() / 1000);
                JsonArray a = new JsonArray();
                // Storms without precipitation are left out of the frames, which keeps the loop to
                // what shows on radar.
                for (Storm s : storms) if (!s.ptype.equals("none")) a.add(s.compact());
                f.add("s", a);
                frames.addLast(f);
                while (frames.size() > FRAMES) frames.removeFirst();
            }
        }

        // A new sub-season changes the ground temperatures, so the read restarts. `firstPass`
        // stays false, so humidity, biomes and land are kept.
        if (!season.equals(groundSeason)) {
            groundSeason = season;
            filled = 0;
        }
        if (filled < nx * nz) {
            readGround(level);
            // Nothing is exported until every cell has been read, so no payload ever mixes grids
            // from two seasons or two layouts.
            if (filled < nx * nz) return;
            // Completing a read always ends the first pass, including a season re-read after one.
            firstPass = false;
        }
        if (wm == null) return;
        // Not yet due: fewer than MAP_RADAR_SECONDS*20 ticks since the last export, and the clock
        // has not gone back. With 5 seconds the interval is 100 ticks.
        if (now - lastExport < StormConfig.MAP_RADAR_SECONDS.get() * 20L && now >= lastExport) return;
        // The flag is claimed before `lastExport` moves, so a skipped export is retried on the
        // next tick instead of waiting a full interval.
        if (!writing.compareAndSet(false, true)) return; // the last write is still going out

        // The simulation is read now, on the server thread; the disk waits its turn.
        // The air and forecast files are rebuilt on every fourth export, the day
        // forecast on every twentieth.
        lastExport = now;
        // Each optional payload stays null when it is not due this export. The writer job treats
        // null as "skip this file".
        String air = null;
        Forecast.Input forecast = null;
        Forecast.DaysInput days = null;
        Timeline.Input timeline = null;
        boolean real = false;
        long dayPick = Long.MIN_VALUE;
        String radar;
        try {
            // The radar JSON is serialised here because it reads live storm objects. The forecast
            // inputs are only gathered here and built later on the writer thread.
            radar = GSON.toJson(snapshot(level, wm, state, now, season));
            if (exports % 4 == 0) {
                air = GSON.toJson(air(state, now));
                forecast = forecastInput(level, state, now, season);
            }
            // Day forecasts are due on the first export and then on every twentieth, for example
            // exports 0, 20, 40.
            if (exports % 20 == 0) days = daysInput(level, state, now, season);
            // Prime the other seasons' ground, one per export.
            warmSeasons();
            // The timeline needs every season's ground before it is written at all.
            if (seasonal.size() >= 12) {
                // The real timeline is forced until it has been written once, then it recurs on
                // exports 12, 32, 52 and so on.
                real = exports % 20 == 12 || !timeline24Written;
                // At most one forecast day is rebuilt per export.
                dayPick = nextDay(level.m_46468_(), now);
                // `nextDay` records the picked day as built now, before the writer has run. If the
                // job fails, that day waits out its full interval.
                if (real || dayPick != Long.MIN_VALUE) timeline = timelineInput(level, state, now, season);
            }
            // The counter only advances after a successful snapshot, so a failed export is retried
            // with the same payload schedule.
            exports++;
        } catch (RuntimeException e) {
            // The flag must be released here, because no writer job exists to clear it.
            writing.set(false);
            AurenStorms.LOG.warn("Auren weather: map radar snapshot failed", e);
            return;
        }

        // Effectively final copies are needed because the lambda runs later on the writer thread.
        // It sees only these captured values, never the mutable locals.
        String airJson = air;
        var fc = forecast;
        var dc = days;
        var tc = timeline;
        boolean realDue = real;
        long dayDue = dayPick;
        // Read on the server thread so the catalog uses the same day count that `nextDay` used
        // when picking.
        int nDays = StormConfig.MAP_FORECAST_DAYS.get();
        // The radar file is always written first. Each later file is skipped when its input is
        // null, and any exception stops the remaining files of this job.
        WRITER.execute(() -> {
            try {
                write(file, radar);
                if (airJson != null) write(file.resolveSibling("air.json"), airJson);
                if (fc != null) write(file.resolveSibling("forecast.json"), GSON.toJson(Forecast.build(fc)));
                if (dc != null) write(file.resolveSibling("forecast-days.json"), GSON.toJson(Forecast.buildDays(dc)));
                // A day is rendered only when both a timeline input was built and a day was
                // picked.
                if (tc != null && dayDue != Long.MIN_VALUE) {
                    // Per-day files, listed in a catalog rebuilt after each one.
                    Timeline.Window w = Timeline.day(tc, dayDue);
                    Timeline.Output out = writeTimeline(file, tc, w);
                    // The day's catalog entry is replaced only after its files are on disk, so the
                    // catalog never lists a day that was never written.
                    dayMeta.put(dayDue, dayMeta(out.index(), w));
                    // `today` is recomputed from the input's dayTime, dividing by 24000 ticks per
                    // day as in `nextDay`.
                    writeDayCatalog(file, Math.floorDiv(tc.dayTime(), WeatherEngine.DAY), nDays, tc.nowEpoch());
                    timelineWritten = true;
                }
                if (tc != null && realDue) {
                    writeTimeline(file, tc, Timeline.real(tc));
                    timeline24Written = true;
                }
            } catch (IOException | RuntimeException e) {
                AurenStorms.LOG.warn("Auren weather: could not write {}: {}", file, e.toString());
            } finally {
                // Always runs, so a failed write never blocks later exports.
                writing.set(false);
            }
        });
    }

    /** Game time at which each forecast day was last built. */
    private static final Map<Long, Long> dayBuilt = new HashMap<>();

    /**
     * The forecast day to rebuild now, or {@code MIN_VALUE} for none: a day never
     * built goes first, otherwise the one most overdue against its rebuild interval
     * (half a game day for today, three game days for later ones).
     */
    private static long nextDay(long dayTime, long sim) {
        // Days are numbered by dividing dayTime by 24000 and rounding toward minus infinity. For
        // example, dayTime 50,000 is day 2, so with n = 3 the window is days 2, 3 and 4.
        long today = Math.floorDiv(dayTime, WeatherEngine.DAY);
        int n = StormConfig.MAP_FORECAST_DAYS.get();
        // Days that have left the window are forgotten, so if they come back into view they count
        // as never built.
        dayBuilt.keySet().removeIf(d -> d < today || d >= today + n);
        long pick = Long.MIN_VALUE;
        // Starting at 1.0 means a day is picked only once it is at least one full interval
        // overdue. A day built 6000 ticks ago scores 0.5 as today and is not rebuilt.
        double worst = 1.0;
        for (long d = today; d < today + n; d++) {
            Long built = dayBuilt.get(d);
            // A day with no record, or one whose record lies in the future after a clock reset,
            // wins at once, ahead of any overdue day.
            if (built == null || sim < built) {
                pick = d;
                break;
            }
            // Today is due every 12000 ticks and later days every 72000. A later day built 108,000
            // ticks ago scores 1.5 and beats today at 1.2.
            long jump = d == today ? 12000L : 72000L;
            // Ties go to the later day, because the comparison is `>=`.
            double late = (double) (sim - built) / jump;
            if (late >= worst) {
                worst = late;
                pick = d;
            }
        }
        // The pick is stamped before anything is written, so one export never picks the same day
        // twice.
        if (pick != Long.MIN_VALUE) {
            dayBuilt.put(pick, sim);
        }
        return pick;
    }

    /** Forces every forecast day to be rebuilt. */
    static void forecastChanged() {
        // Clearing the map makes every day count as never built. The next exports rebuild them one
        // per export, earliest first.
        dayBuilt.clear();
    }

    /** Renders one day's window to disk, returns what was written for the catalog. */
    private static Timeline.Output writeTimeline(Path file, Timeline.Input tc, Timeline.Window w) throws IOException {
        // Timed only for the log line below.
        long t0 = System.nanoTime();
        Timeline.Output out = Timeline.build(tc, w);
        for (int i = 0; i < out.chunks().size(); i++) {
            // Chunks are written before the index, so an index on disk only ever names chunk files
            // that already exist.
            write(file.resolveSibling(w.file() + "-" + i + ".json"), GSON.toJson((JsonElement) out.chunks().get(i)));
        }
        // The index shares the window's base name, without a chunk number.
        write(file.resolveSibling(w.file() + ".json"), GSON.toJson(out.index()));
        // First few renders only: confirms the renderer is alive without turning
        // the log into a metric.
        if (timelineLogs++ < 8) {
            AurenStorms.LOG.info("Auren weather: {} forecast timeline written ({} frames, {} ms)",
                w.name(), w.steps() + 1, (System.nanoTime() - t0) / 1_000_000);
        }
        return out;
    }

    /**
     * Counts timeline log lines, capped at eight by the check in `writeTimeline`.
     */
    private static int timelineLogs;
    /** Metadata of each written day - the catalog is rebuilt from it, never from the directory. */
    private static final Map<Long, JsonObject> dayMeta = new HashMap<>();
    /**
     * Matches day files and their numbered chunks, for example "forecast-day-7.json",
     * "forecast-day-7-0.json" and "forecast-day--1-2.json". Group 1 is the day number.
     */
    private static final Pattern DAY_FILE =
        Pattern.compile("forecast-day-(-?\\d+)(-\\d+)?\\.json");

    /** A cheap summary of one rendered day, for the catalog. */
    private static JsonObject dayMeta(JsonObject index, Timeline.Window w) {
        JsonObject m = new JsonObject();
        m.addProperty("day", w.day());
        m.addProperty("file", w.file());
        m.addProperty("today", w.today());
        // The count, update time and build time come from the rendered index, so the catalog
        // agrees with the file it points to.
        m.addProperty("count", index.get("count").getAsInt());
        m.addProperty("updated", index.get("updated").getAsDouble());
        m.addProperty("built", index.get("built").getAsLong());
        int worst = 0;
        boolean tropical = false;
        boolean winter = false;
        Map<String, Integer> subs = new HashMap<>();
        JsonArray frameList = index.getAsJsonArray("frames");
        for (var e : frameList) {
            JsonObject f = e.getAsJsonObject();
            // The day's worst value is the highest over all its frames. A single marked frame is
            // enough to set the tropical or winter flag.
            worst = Math.max(worst, f.get("worst").getAsInt());
            tropical |= f.has("tropical");
            winter |= f.has("winter");
            // Counts frames per sub-season, so the catalog can show the one that covers most of
            // the day.
            subs.merge(f.get("sub").getAsString(), 1, Integer::sum);
        }
        // The most frequent sub-season wins, and an empty frame list gives an empty name.
        m.addProperty("sub", subs.entrySet().stream().max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey).orElse(""));
        m.addProperty("worst", worst);
        if (tropical) m.addProperty("tropical", 1);
        if (winter) m.addProperty("winter", 1);
        // Temperature range and peak precipitation at spawn.
        JsonObject sp = index.getAsJsonObject("spawn");
        // `lo` and `hi` start at opposite extremes, so the first temperature sets both.
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        double wet = 0;
        for (var t : sp.getAsJsonArray("temp")) {
            lo = Math.min(lo, t.getAsDouble());
            hi = Math.max(hi, t.getAsDouble());
        }
        for (var r : sp.getAsJsonArray("precip")) wet = Math.max(wet, r.getAsDouble());
        // Whole degrees: 14.6 becomes 15 and -0.4 becomes 0.
        m.addProperty("tmin", Math.round(lo));
        m.addProperty("tmax", Math.round(hi));
        // Peak precipitation times 100 and rounded, so 0.237 becomes 24.
        m.addProperty("wet", Math.round(wet * 100));
        return m;
    }

    /** Writes the day catalog and prunes day files outside the forecast window. */
    private static void writeDayCatalog(Path file, long today, int n, long nowEpoch) throws IOException {
        // Days outside [today, today+n) are dropped, so the catalog lists only the current
        // forecast window.
        dayMeta.keySet().removeIf(d -> d < today || d >= today + n);
        JsonObject cat = new JsonObject();
        cat.addProperty("v", 3);
        cat.addProperty("kind", "days");
        cat.addProperty("updated", nowEpoch);
        cat.addProperty("today", today);
        cat.addProperty("count", n);
        JsonArray days = new JsonArray();
        // Entries are listed in ascending day order, whatever the order the map holds them in.
        dayMeta.keySet().stream().sorted().forEach(d -> days.add(dayMeta.get(d)));
        cat.add("days", days);
        // The catalog is written before pruning, so it never lists a file that has been deleted.
        write(file.resolveSibling("forecast-15m.json"), GSON.toJson(cat));

        // Day files outside the window go, as do numbered forecast-15m files.
        try (Stream<Path> files = Files.list(file.toAbsolutePath().getParent())) {
            // The stream is closed by try-with-resources. A failed delete throws, and the writer's
            // handler logs it.
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                Matcher m = DAY_FILE.matcher(name);
                // With today = 5 and n = 3, days 5 to 7 stay, while "forecast-day-4-0.json" and
                // "forecast-day-8.json" are deleted.
                boolean gone = m.matches() && (Long.parseLong(m.group(1)) < today
                    || Long.parseLong(m.group(1)) >= today + n);
                // Numbered "forecast-15m-N.json" files are always removed. The catalog itself,
                // with no number, never matches.
                if (gone || name.matches("forecast-15m-\\d+\\.json")) Files.deleteIfExists(f);
            }
        }
    }

    /** Keeps the off-season grounds warm so the first timeline has climate variation immediately. */
    private static void warmSeasons() {
        // Waits until the first full read is done, since `seasonalGround` falls back to `ground`
        // and reads `biomes` for every cell.
        if (biomes.length == 0 || filled < nx * nz || firstPass) return;
        // Walks the sub-seasons in `Seasons.ORDER` and computes only the first one missing. The
        // timeline starts once twelve are cached.
        for (String sub : Seasons.ORDER) {
            if (!seasonal.containsKey(sub)) {
                // One season per export spreads the cost of a full-grid biome pass over several
                // exports.
                seasonalGround(sub); // one per call
                return;
            }
        }
    }

    /** Inputs for the forecast timeline, on a grid halved for large maps. */
    private static Timeline.Input timelineInput(ServerLevel level, WeatherState state, long now, String season) {
        Forecast.Input h = forecastInput(level, state, now, season);
        // Grids 64 or more cells wide are halved. Halving truncates, so an odd width such as 65
        // gives 32 columns, and the last fine column is dropped.
        int f = nx >= 64 ? 2 : 1;
        int cnx = nx / f;
        int cnz = nz / f;
        Map<String, float[]> grounds = new HashMap<>();
        // The current season uses the live ground from `forecastInput`, never a cached seasonal
        // copy, even when one exists for the same name.
        grounds.put(season, coarse(h.ground(), f, cnx, cnz));
        for (var e : seasonal.entrySet()) {
            if (!e.getKey().equals(season)) grounds.put(e.getKey(), coarse(e.getValue(), f, cnx, cnz));
        }
        float[] hum = coarse(h.humid(), f, cnx, cnz);
        byte[] lnd = new byte[cnx * cnz];
        for (int j = 0; j < cnz; j++) for (int i = 0; i < cnx; i++) {
            // Land is not averaged. Each coarse cell takes the land value of its top-left fine
            // cell.
            lnd[j * cnx + i] = h.land()[j * f * nx + i * f];
        }
        Map<String, SeasonProfile> profiles = new HashMap<>();
        // Every sub-season's profile is included, since the timeline can cross any season
        // boundary.
        for (String sub : Seasons.ORDER) profiles.put(sub, WeatherEngine.profileFor(sub));
        // The cell size passed on is multiplied by the factor, so the coarse grid covers the same
        // area from the same corner.
        return new Timeline.Input(now, System.currentTimeMillis() / 1000, level.m_46468_(),
            Seasons.clock(level), season, h.fronts(), h.highs(), h.events(), grounds, hum, lnd,
            x0, z0, cell * f, cnx, cnz, profiles, h.spawnX(), h.spawnZ(),
            Plans.copies(), WeatherEngine.corners(level));
    }

    /** Block-mean downsample, skipping NaN cells. */
    private static float[] coarse(float[] fine, int f, int cnx, int cnz) {
        // With factor 1 it returns a copy, so the timeline never shares the caller's array.
        if (f == 1) return fine.clone();
        float[] out = new float[cnx * cnz];
        for (int j = 0; j < cnz; j++) for (int i = 0; i < cnx; i++) {
            float s = 0;
            int n = 0;
            for (int dj = 0; dj < f; dj++) for (int di = 0; di < f; di++) {
                // Fine cells are indexed with the full-grid width `nx`, so `fine` must be an
                // nx-wide grid.
                float v = fine[(j * f + dj) * nx + i * f + di];
                if (!Float.isNaN(v)) { s += v; n++; }
            }
            // With f = 2, a block of 10, NaN, 12 and 14 averages to 12. A block that is all NaN
            // becomes 0.
            out[j * cnx + i] = n == 0 ? 0 : s / n;
        }
        return out;
    }

    /** The forecast text, hourly then daily, or null before the ground is read. */
    static List<String> forecastLines(ServerLevel level) {
        // Null until a full ground read exists, so callers must handle a missing forecast.
        if (ground == null || filled < nx * nz) return null;
        WeatherState state = WeatherState.get(level);
        long now = level.m_46467_();
        String season = Seasons.subSeason(level);
        List<String> out = new ArrayList<>();
        // Built synchronously on the calling thread from fresh inputs, not from the files. Hourly
        // lines come first, then daily.
        Forecast.build(forecastInput(level, state, now, season))
            .getAsJsonArray("text").forEach(e -> out.add(e.getAsString()));
        Forecast.buildDays(daysInput(level, state, now, season))
            .getAsJsonArray("text").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** Inputs for the day-by-day forecast. */
    private static Forecast.DaysInput daysInput(ServerLevel level, WeatherState state, long now, String season) {
        Forecast.Input h = forecastInput(level, state, now, season);
        Seasons.Clock clock = Seasons.clock(level);
        // Each day generates with its own season's ground.
        Map<String, float[]> grounds = new HashMap<>();
        grounds.put(season, h.ground());
        // Looks ahead to the earlier of the season's end and 360,000 ticks, which is 15 days of
        // 24000.
        long end = clock == null ? now
                                     : Math.min(clock.seasonEnd(), now + 360_000L);
        // Steps a day at a time up to one day past the end, picking up each sub-season the
        // forecast could reach. With no clock the loop never runs.
        for (long t = now; clock != null && t <= end + 24_000; t += 24_000) {
            String sub = clock.subAt(t);
            // Each extra sub-season's ground comes from the shared cache, computing it on first
            // use.
            if (!grounds.containsKey(sub)) grounds.put(sub, seasonalGround(sub));
        }
        // Without a season clock, MID_SUMMER is mapped to the current ground, so a lookup of that
        // season still resolves.
        if (clock == null) grounds.put("MID_SUMMER", h.ground());
        Map<String, SeasonProfile> profiles = new HashMap<>();
        for (String sub : grounds.keySet()) profiles.put(sub, WeatherEngine.profileFor(sub));
        return new Forecast.DaysInput(now, clock, h.fronts(), h.highs(), h.events(),
            grounds, h.humid(), h.land(), x0, z0, cell, nx, nz, profiles, h.spawnX(), h.spawnZ());
    }

    /** Ground temperature of every cell in the given sub-season, computed once and cached. */
    private static float[] seasonalGround(String sub) {
        // Cached per sub-season name. Only `layout` clears the cache, because only a new grid
        // invalidates the positions.
        return seasonal.computeIfAbsent(sub, k -> {
            float[] g = new float[nx * nz];
            for (int i = 0; i < g.length; i++) {
                // Same cell-centre position as `readGround`, at a fixed height of 64.
                BlockPos at = new BlockPos(x0 + (i % nx) * cell + cell / 2, 64, z0 + (i / nx) * cell + cell / 2);
                // Worked example: t = 0.8 gives 20 °C, and t = 1.2 gives 30 °C from both branches,
                // so the curve is continuous. t = 2.0 gives 38 °C. A null biome or a NaN result
                // keeps the current ground value.
                float t = biomes[i] == null ? Float.NaN : Seasons.temperatureIn(k, biomes[i], at);
                // Biome temperature to degrees C: 25 per unit up to 1.2, 10 per unit above.
                g[i] = Float.isNaN(t) ? ground[i]
                    : (float) (t <= 1.2 ? t * 25.0 : 30.0 + (t - 1.2) * 10.0);
            }
            return g;
        });
    }

    private static Forecast.Input forecastInput(ServerLevel level, WeatherState state, long now, String season) {
        List<Front> fronts = new ArrayList<>();
        for (Front f : state.fronts) fronts.add(f.copy());
        for (Front f : state.planned) fronts.add(f.copy()); // planned fronts enter the forecast too
        List<WeatherState.AirEvent> events = new ArrayList<>();
        // Each event goes through save and load, and fronts and highs through copy(), so the
        // forecast runs on its own objects rather than the live state lists.
        for (var e : state.events) events.add(WeatherState.AirEvent.load(e.save()));
        BlockPos spawn = level.m_220360_();
        List<Pressure.High> highs = new ArrayList<>();
        for (var h : state.highs) highs.add(h.copy());
        // The arrays are cloned, because the forecast may be built later on the writer thread
        // while `readGround` keeps overwriting these grids.
        return new Forecast.Input(now, fronts, highs, events, ground.clone(), humid.clone(),
            land.clone(), x0, z0, cell, nx, nz,
            WeatherEngine.profile(level), season, Seasons.next(level),
            spawn.m_123341_(), spawn.m_123343_());
    }

    /** Writes to a temporary file and moves it into place atomically. */
    private static void write(Path file, String json) throws IOException {
        // The temporary file sits beside the target, so the move stays on one filesystem.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        // Readers see either the old file or the new one, never a partial write. If the filesystem
        // cannot move atomically, Files.move throws and the job logs it.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ── reads the subsystems expose, out here where the map is drawn ──────────

    /**
     * Ground conditions under a coordinate, straight off the sampled grids.
     * {@code {groundC, humidity, land 1/0}}, or null before the first pass or
     * outside the grid.
     */
    static double[] groundAt(double x, double z) {
        // Nothing is returned until the first full read after a layout. Season re-reads also
        // return null while they are running.
        if (ground == null || filled < nx * nz || firstPass) return null;
        // With x0 = -1024 and cell = 64, x = -1000 gives (24/64) → column 0, and x = 0 gives
        // column 16.
        int i = Mth.m_14107_((x - x0) / (double) cell);
        int j = Mth.m_14107_((z - z0) / (double) cell);
        // Points outside the grid return null rather than a value clamped to the edge.
        if (i < 0 || j < 0 || i >= nx || j >= nz) return null;
        int k = j * nx + i;
        // Land is widened to 1.0 or 0.0 in the returned array.
        return new double[] {ground[k], humid[k], land[k]};
    }

    /** A strike that just happened - the map shows it, fading out. */
    static void strike(double x, double z) {
        // Wall-clock milliseconds, not ticks, so strikes fade in real time even while the game
        // clock is stopped.
        long ms = System.currentTimeMillis();
        lightning.addLast(new long[] {Math.round(x), Math.round(z), ms});
        // Oldest strikes are dropped first, either past 3000 entries or past 15 minutes. The deque
        // is ordered by time, since it is only ever appended with the current time.
        while (lightning.size() > 3000
            || !lightning.isEmpty() && ms - lightning.peekFirst()[2] > LIGHTNING_KEEP_MS) {
            lightning.removeFirst();
        }
    }

    static void onEntityJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        Level l = event.getLevel();
        // Only the level matching Level.f_46428_ counts, and only when m_5776_ is false.
        if (l.m_5776_() || l.m_46472_() != Level.f_46428_) return;
        // Besides LightningBolt itself, any class whose simple name starts with "LightningBolt"
        // counts.
        if (!(e instanceof LightningBolt) && !e.getClass().getSimpleName().startsWith("LightningBolt")) return;
        long ms = System.currentTimeMillis();
        // Same bookkeeping as `strike`, at the entity's position.
        lightning.addLast(new long[] {Math.round(e.m_20185_()), Math.round(e.m_20189_()), ms});
        while (lightning.size() > 3000
            || !lightning.isEmpty() && ms - lightning.peekFirst()[2] > LIGHTNING_KEEP_MS) {
            lightning.removeFirst();
        }
    }

    // ── layout ────────────────────────────────────────────────────────────────

    private static void layout(ServerLevel level) {
        WorldBorder wb = level.m_6857_();
        int c = StormConfig.MAP_RADAR_CELL.get();
        int pc = StormConfig.MAP_RADAR_RAIN_CELL.get();
        int r = StormConfig.MAP_RADAR_RADIUS.get();
        // A positive configured radius wins. Otherwise it is half of wb.m_61959_(), capped at
        // 16384 blocks.
        int radius = r > 0 ? r : (int) Math.min(16384.0, wb.m_61959_() / 2.0);
        // The corner is snapped to a whole number of cells. With a border value of 0, radius 1024
        // and cell 64, ax = -16 * 64 = -1024.
        int ax = Mth.m_14107_((wb.m_6347_() - radius) / (double) c) * c;
        int az = Mth.m_14107_((wb.m_6345_() - radius) / (double) c) * c;
        // The width in cells spans both sides of the radius. In that example, (0 + 1024 + 1024) /
        // 64 = 32 cells.
        int w = Mth.m_14165_((wb.m_6347_() + radius - ax) / (double) c);
        int h = Mth.m_14165_((wb.m_6345_() + radius - az) / (double) c);
        // An unchanged layout keeps every grid. A change to either cell size, the corner or the
        // size rebuilds all of them below.
        if (c == cell && pc == pcell && ax == x0 && az == z0 && w == nx && h == nz && ground != null) return;

        cell = c;
        x0 = ax;
        z0 = az;
        nx = w;
        nz = h;
        // New arrays replace the old ones rather than being cleared, so any input cloned earlier
        // keeps its own data.
        ground = new float[nx * nz];
        humid = new float[nx * nz];
        land = new byte[nx * nz];
        biomes = new Holder[nx * nz];
        // Cached seasonal grounds are tied to the old cell positions, so they are discarded along
        // with the grid.
        seasonal.clear();
        filled = 0;
        firstPass = true;

        pcell = pc;
        // The rain grid covers the same blocks at its own cell size. For example, 32 cells of 64
        // at rain cell 128 gives 16 rain cells.
        pnx = Mth.m_14165_((double) nx * c / pc);
        pnz = Mth.m_14165_((double) nz * c / pc);
        // Rain is kept in game-hour buckets over the coarser rain grid.
        hourly = new float[24][pnx * pnz];
        stormTotal = new float[pnx * pnz];
        lastWet = new long[pnx * pnz];
        // Half of Long.MIN_VALUE keeps `now - lastWet` from overflowing, while still reading as
        // dry far longer than STORM_RESET.
        Arrays.fill(lastWet, Long.MIN_VALUE / 2);
        // All rain history is lost. The first accumulate call clears all 24 buckets.
        hourNow = -1;

        AurenStorms.LOG.info("Auren weather: map radar over {}x{} cells of {} blocks (rain {}x{} of {}) from {}, {}",
            nx, nz, c, pnx, pnz, pc, ax, az);
    }

    // ── the background the map draws ──────────────────────────────────────────

    private static void readGround(ServerLevel level) {
        // A 2 ms budget per tick. A large grid is therefore read over many ticks, picking up where
        // `filled` left off.
        long until = System.nanoTime() + BUDGET_NANOS;
        int total = nx * nz;
        // At least one cell is read whenever the budget has time left at entry. The loop may
        // overrun the budget by one cell's cost.
        while (filled < total && System.nanoTime() < until) {
            int i = filled++;
            // Row-major order: index 35 with nx = 32 is column 3 of row 1, sampled at the cell's
            // centre at height 64.
            BlockPos at = new BlockPos(x0 + (i % nx) * cell + cell / 2, 64, z0 + (i / nx) * cell + cell / 2);
            ground[i] = (float) Climate.groundC(level, at);
            // Humidity, biome and land are read only on the first pass. Later passes after a
            // season change refresh only the temperature.
            if (firstPass) {
                humid[i] = (float) Climate.humidity(level, at);
                biomes[i] = level.m_204166_(at);
                // A cell is 0 when its biome has the f_207603_ tag, and 1 otherwise.
                land[i] = (byte) (biomes[i].m_203656_(BiomeTags.f_207603_) ? 0 : 1);
            }
        }
    }

    // ── rain accumulation ─────────────────────────────────────────────────────

    /** Adds one second of rain from every precipitating storm to the rain grid. */
    private static void accumulate(List<Storm> storms, long now) {
        // One bucket per 1000 ticks, recycled modulo 24. For example, now = 25,500 is hour 25,
        // which goes in bucket 1.
        long hour = Math.floorDiv(now, GAME_HOUR);
        if (hour != hourNow) {
            // Clear every bucket the clock skipped, so a stale bucket never counts
            // as this hour's rain.
            long steps = hourNow < 0 ? 24 : Math.min(24, Math.max(0, hour - hourNow));
            // Moving from hour 5 to hour 8 clears buckets 6, 7 and 8. A jump of 24 hours or more
            // clears them all, capped at 24. A clock that goes backwards clears nothing.
            for (long k = 1; k <= steps; k++) Arrays.fill(hourly[Math.floorMod(hourNow + k, 24)], 0f);
            // On the first call, the loop above has already cleared all 24 buckets starting from
            // bucket 0.
            if (hourNow < 0) Arrays.fill(hourly[Math.floorMod(hour, 24)], 0f);
            hourNow = hour;
        }
        // Rain always lands in the bucket for the current hour, even after the clock jumps
        // backwards.
        float[] bucket = hourly[Math.floorMod(hour, 24)];
        // The multiplier turns the echo's rain rate into the amount added per call. Calls come
        // every twenty ticks.
        double perSecond = 0.005;
        for (Storm s : storms) {
            // Dust and storms with no precipitation add nothing. Snow and mix still count.
            if (s.ptype.equals("dust") || s.ptype.equals("none")) continue;
            boolean cyc = s.tropical();
            boolean hur = s.hurricane();
            double size = Echo.size(s.size, cyc);
            // Only the rain cells inside the storm's square extent are visited, clamped to the
            // grid. A storm entirely outside the grid gives an empty range.
            int i0 = Math.max(0, Mth.m_14107_((s.x - size - x0) / (double) pcell));
            int i1 = Math.min(pnx - 1, Mth.m_14107_((s.x + size - x0) / (double) pcell));
            int j0 = Math.max(0, Mth.m_14107_((s.z - size - z0) / (double) pcell));
            int j1 = Math.min(pnz - 1, Mth.m_14107_((s.z + size - z0) / (double) pcell));
            for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) {
                double cx = x0 + (i + 0.5) * pcell;
                double cz = z0 + (j + 0.5) * pcell;
                // The radar echo depends on the distance from the cell centre divided by the
                // storm's echo size, so 1.0 is the storm's edge.
                double rate = Echo.rainRate(Echo.dbz(s.kind, s.stage, s.particle, cyc, hur,
                    Math.hypot(cx - s.x, cz - s.z) / size));
                if (rate <= 0) continue;
                int k = j * pnx + i;
                float mm = (float) (rate * perSecond);
                bucket[k] += mm;
                // A cell that has been dry for more than 12000 ticks starts a new storm total.
                // Rain within that gap adds to the running one.
                if (now - lastWet[k] > STORM_RESET) stormTotal[k] = 0;
                stormTotal[k] += mm;
                lastWet[k] = now;
            }
        }
    }

    // ── serialisation ─────────────────────────────────────────────────────────

    private static byte mmByte(double mm) {
        // Square-root scale, times 16: 4 mm becomes 32, 0.25 mm becomes 8. The byte saturates at
        // 255, around 254 mm. Negative values count as 0.
        return (byte) (int) Mth.m_14036_(Math.round(Math.sqrt(Math.max(0, mm)) * 16), 0f, 255f);
    }

    /**
     * Builds the radar file from live state on the server thread. This covers the season rates,
     * spawn, wind, the rain grids, fronts, air events, storms, pressure, recent lightning and the
     * loop frames.
     */
    private static JsonObject snapshot(ServerLevel level, WeatherManagerServer wm, WeatherState state, long now,
                                       String season) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("updated", System.currentTimeMillis() / 1000);
        o.addProperty("tick", now);
        o.addProperty("tickRate", 20);

        SeasonProfile p = WeatherEngine.profile(level);
        JsonObject s = new JsonObject();
        s.addProperty("id", season);
        s.addProperty("tornadoesPerDay", p.tornadoesPerDay);
        s.addProperty("hurricanesPerDay", p.hurricanesPerDay);
        s.addProperty("severeStormsPerDay", p.severeStormsPerDay);
        s.addProperty("snowstormsPerDay", p.snowstormsPerDay);
        o.add("season", s);

        BlockPos spawn = level.m_220360_();
        JsonObject site = new JsonObject();
        site.addProperty("x", spawn.m_123341_());
        site.addProperty("z", spawn.m_123343_());
        o.add("site", site);

        WindManager wind = wm.getWindManager();
        JsonObject w = new JsonObject();
        w.addProperty("angle", round(wind.getWindAngleForClouds(), 1));
        w.addProperty("speed", round(wind.windSpeedGlobal, 3));
        w.addProperty("gust", round(wind.windSpeedGust, 3));
        w.addProperty("gustAngle", round(wind.windAngleGust, 1));
        w.addProperty("highWind", wind.isHighWindEventActive());
        o.add("wind", w);

        // The daily rain is the sum of all 24 hour buckets, so it covers up to the last 24 game
        // hours.
        int pn = pnx * pnz;
        byte[] day = new byte[pn];
        byte[] total = new byte[pn];
        for (int k = 0; k < pn; k++) {
            float sum = 0;
            for (float[] h : hourly) sum += h[k];
            day[k] = mmByte(sum);
            // A storm total is published only if the cell was wet in the last 24000 ticks.
            // Otherwise it is 0, even though the stored total has not been reset yet.
            total[k] = now - lastWet[k] <= GAME_HOUR * 24 ? mmByte(stormTotal[k]) : 0;
        }
        // The rain grid carries its own geometry, because its cell size differs from the air
        // grid's.
        JsonObject pg = grid(x0, z0, pcell, pnx, pnz);
        JsonObject pd = new JsonObject();
        // Both rain layers are mostly zeros, so they use the run encoding rather than a plain
        // base64 string.
        pd.add("day", runs(day));
        pd.add("total", runs(total));
        pg.add("data", pd);
        o.add("rain", pg);

        JsonArray fronts = new JsonArray();
        // Only active fronts are published here. Planned ones reach only the forecast inputs.
        for (Front f : state.fronts) fronts.add(frontJson(f, now));
        o.add("fronts", fronts);

        JsonArray events = new JsonArray();
        for (WeatherState.AirEvent e : state.events) {
            JsonObject j = new JsonObject();
            j.addProperty("kind", e.kind);
            j.addProperty("degreesC", round(e.now(now), 1));
            j.addProperty("peakC", round(e.degreesC, 1));
            // Clamped at zero, so an event past its end shows 0 rather than a negative value.
            j.addProperty("endsInTicks", Math.max(0, e.end - now));
            events.add(j);
        }
        o.add("events", events);

        // Storms are listed again here rather than taken from the tick's sample, so the snapshot
        // reflects this tick even when sampling was skipped.
        List<Storm> live = storms(wm, state, season);
        JsonArray storms = new JsonArray();
        for (Storm st : live) storms.add(st.json(true));
        o.add("storms", storms);

        // Active systems plus every tropical storm, so the map draws one
        // continuous pressure field.
        List<Pressure.Centre> cs = new ArrayList<>(Pressure.centres(state, now));
        List<Pressure.Centre> field = new ArrayList<>(cs);
        for (Storm st : live) {
            if (!st.tropical()) continue;
            // A hurricane at stage 6 gets category 3 and a depth of -(12 + 33) = -45. Any
            // hurricane is at least category 1, which gives -23. A tropical storm gives -12.
            int cat = st.hurricane() ? Math.max(1, st.stage - 3) : 0;
            // Tropical storms become low centres with a radius of 0.45 times their echo size and a
            // warmth of 0.
            field.add(new Pressure.Centre((int) st.id, "tropical", st.x, st.z, st.vx, st.vz,
                -(12 + 11 * cat), Echo.size(st.size, true) * 0.45, 0));
        }
        JsonObject pr = new JsonObject();
        pr.add("centres", centresJson(field));
        // Pressure at spawn now, and its change since half a game day ago.
        BlockPos sp = level.m_220360_();
        double pNow = Pressure.at(field, sp.m_123341_(), sp.m_123343_());
        // The earlier reading is taken 12000 ticks back, from the fronts and highs only. The
        // tropical storms in `field` are not part of it.
        double pBefore = Pressure.at(Pressure.centres(state.fronts, state.highs, now - STORM_RESET), sp.m_123341_(), sp.m_123343_());
        pr.addProperty("spawn", round(pNow, 1));
        pr.addProperty("trend", round(pNow - pBefore, 1));
        o.add("pressure", pr);

        long ms = System.currentTimeMillis();
        JsonArray strikes = new JsonArray();
        for (long[] l : lightning) {
            // Strikes older than 15 minutes are skipped even if they are still queued. Each is
            // published as x, z and its age in seconds.
            if (ms - l[2] > LIGHTNING_KEEP_MS) continue;
            JsonArray a = new JsonArray();
            a.add(l[0]);
            a.add(l[1]);
            a.add((ms - l[2]) / 1000);
            strikes.add(a);
        }
        o.add("lightning", strikes);

        JsonArray loop = new JsonArray();
        for (JsonObject f : frames) {
            // Frames are copied deeply, so adding the age never changes the stored frame. Each
            // export can then compute a fresh age.
            JsonObject c = f.deepCopy();
            c.addProperty("ago", ms / 1000 - f.get("epoch").getAsLong());
            loop.add(c);
        }
        o.add("frames", loop);
        return o;
    }

    /** The air layers over the whole grid: CAPE, surface temperature, shear and land. */
    private static JsonObject air(WeatherState state, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("updated", System.currentTimeMillis() / 1000);
        // Computed once per export and shared by every cell's CAPE.
        double heat = Climate.heatLoad(state, now);
        int n = nx * nz;
        byte[] cape = new byte[n];
        byte[] temp = new byte[n];
        byte[] shear = new byte[n];
        for (int i = 0; i < n; i++) {
            double x = x0 + (i % nx) * cell + cell / 2.0;
            double z = z0 + (i / nx) * cell + cell / 2.0;
            // The cell temperature is the stored ground value plus the live anomaly at the cell's
            // centre.
            double t = ground[i] + Climate.anomalyC(state, x, z, now);
            // CAPE in 20 J/kg steps.
            double c = Climate.capeOf(t, humid[i], Climate.lift(state, x, z, now), heat);
            // CAPE is stored in steps of 20 and clamped to a byte. For example, 1000 J/kg becomes
            // 50, and anything from 5100 up becomes 255.
            cape[i] = (byte) (int) Mth.m_14036_(Math.round(c / 20), 0f, 255f);
            // Surface temperature in half degrees, offset by 40.
            temp[i] = (byte) (int) Mth.m_14036_(Math.round((t + 40) * 2), 0f, 255f);
            // Shear in hundredths.
            shear[i] = (byte) (int) Mth.m_14036_(Math.round(Climate.shear(state, x, z, now) * 100), 0f, 255f);
        }
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject g = grid(x0, z0, cell, nx, nz);
        JsonObject gd = new JsonObject();
        gd.addProperty("cape", b64.encodeToString(cape));
        gd.addProperty("temp", b64.encodeToString(temp));
        gd.addProperty("shear", b64.encodeToString(shear));
        // Land is written out as the raw grid, one byte per cell, 0 or 1.
        gd.addProperty("land", b64.encodeToString(land));
        g.add("data", gd);
        o.add("grid", g);
        return o;
    }

    /** Zero-run-length encoding: mostly empty grids collapse to almost nothing. */
    private static JsonArray runs(byte[] v) {
        JsonArray out = new JsonArray();
        Base64.Encoder b64 = Base64.getEncoder();
        // Each run starts at a non-zero cell and is emitted as [start index, base64 of the bytes
        // up to the run's last non-zero cell].
        for (int i = 0; i < v.length; ) {
            while (i < v.length && v[i] == 0) i++;
            if (i >= v.length) break;
            int start = i;
            int zeros = 0;
            int end = i;
            // Gaps of up to four zeros stay inside a run, and a fifth zero ends it. For
            // [0,0,7,0,0,3,0,0,0,0,0,9] this gives [2,(7,0,0,3)] and [11,(9)].
            while (i < v.length && zeros <= 4) {
                if (v[i] == 0) zeros++;
                else { zeros = 0; end = i; }
                i++;
            }
            JsonArray r = new JsonArray();
            r.add(start);
            // The trailing zeros consumed after `end` are never included. All-zero input gives an
            // empty array.
            r.add(b64.encodeToString(Arrays.copyOfRange(v, start, end + 1)));
            out.add(r);
        }
        return out;
    }

    /** Where one front's centreline is right now. */
    static JsonObject frontJson(Front f, long now) {
        JsonObject j = new JsonObject();
        double moved = f.travelled(now);
        j.addProperty("id", f.id);
        j.addProperty("system", f.system);
        j.addProperty("type", f.type.name().toLowerCase(Locale.ROOT));
        j.addProperty("strength", round(f.strength, 2));
        // The front's position is its origin moved along its unit direction by the distance
        // travelled so far.
        j.addProperty("x", round(f.ox + f.dirX() * moved, 1));
        j.addProperty("z", round(f.oz + f.dirZ() * moved, 1));
        j.addProperty("dx", round(f.dirX(), 5));
        j.addProperty("dz", round(f.dirZ(), 5));
        j.addProperty("speed", round(f.speed, 4));
        j.addProperty("age", now - f.born);
        j.addProperty("endsInTicks", Math.max(0, f.dies - now));
        // The shape is published too, so the map can draw the line the storms follow
        // instead of a straight tick roughly where it believes the line to be.
        JsonArray sh = new JsonArray();
        // Thirteen shape parameters in a fixed order. A reader relies on this position order.
        for (double v : new double[] {f.s0, f.drift, f.bulge, f.bulgeWidth, f.bow,
                f.a1, f.l1, f.p1, f.c1, f.a2, f.l2, f.p2, f.c2})
            sh.add(round(v, 4));
        j.add("shape", sh);
        return j;
    }

    /** Pressure centres with their position, motion, depth and size. */
    static JsonArray centresJson(List<Pressure.Centre> cs) {
        // Positions and radius are rounded to whole blocks, and velocity to four places.
        JsonArray a = new JsonArray();
        for (Pressure.Centre c : cs) {
            JsonObject j = new JsonObject();
            j.addProperty("id", c.id());
            j.addProperty("kind", c.kind());
            j.addProperty("x", round(c.x(), 0));
            j.addProperty("z", round(c.z(), 0));
            j.addProperty("vx", round(c.vx(), 4));
            j.addProperty("vz", round(c.vz(), 4));
            j.addProperty("hPa", round(c.hPa(), 2));
            j.addProperty("radius", round(c.radius(), 0));
            j.addProperty("warmth", round(c.warmthC(), 1));
            a.add(j);
        }
        return a;
    }

    /**
     * Shared header for a grid: the corner, the cell size, and the size in cells. Its data goes in
     * a "data" field added by the caller.
     */
    private static JsonObject grid(int gx, int gz, int c, int w, int h) {
        JsonObject g = new JsonObject();
        g.addProperty("x0", gx);
        g.addProperty("z0", gz);
        g.addProperty("cell", c);
        g.addProperty("nx", w);
        g.addProperty("nz", h);
        return g;
    }

    /**
     * Sixteen points, 22.5 degrees each, starting at north and going clockwise.
     */
    private static final String[] COMPASS = {
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /** Game time the virtual cells are placed at. */
    private static long cellNow;

    /** Everything the snapshot needs to know about one storm, in one place. */
    private static record Storm(long id, double x, double z, int size, String kind, String label, int stage, int max,
                                boolean cyclone, boolean particle, String ptype, String ours,
                                double vx, double vz, boolean virtual) {
        /** Compact form for the loop frames: an array instead of an object. */
        JsonArray compact() {
            // Fixed positions: id, x, z, size, kind, stage, ptype, cyclone flag, particle flag,
            // ours. The id is a string, as in the full form.
            JsonArray a = new JsonArray();
            // The id is written as a string, as in `json`.
            a.add(Long.toString(id));
            a.add(Math.round(x));
            a.add(Math.round(z));
            a.add(size);
            a.add(kind);
            a.add(stage);
            a.add(ptype);
            a.add(cyclone ? 1 : 0);
            a.add(particle ? 1 : 0);
            a.add(ours);
            return a;
        }

        /** Whether this water storm counts as a tropical system. */
        boolean tropical() {
            // Only water storms qualify. A water storm counts as tropical if it is a cyclone, is
            // tracked as hurricane or tropical storm, or has reached stage 1.
            return cyclone && (kind.equals("cyclone") || "hurricane".equals(ours)
                || "tropical_storm".equals(ours) || stage >= 1);
        }

        /** A tropical system at hurricane strength, never one tracked as a tropical storm. */
        boolean hurricane() {
            // Hurricane strength means a cyclone kind or a hurricane tracking tag. A
            // tropical-storm tag always rules it out.
            return tropical() && !"tropical_storm".equals(ours)
                && (kind.equals("cyclone") || "hurricane".equals(ours));
        }

        JsonObject json(boolean full) {
            JsonObject j = new JsonObject();
            j.addProperty("id", Long.toString(id));
            j.addProperty("x", round(x, 1));
            j.addProperty("z", round(z, 1));
            j.addProperty("size", size);
            j.addProperty("kind", kind);
            j.addProperty("stage", stage);
            j.addProperty("ptype", ptype);
            if (cyclone) j.addProperty("cyclone", true);
            if (particle) j.addProperty("particle", true);
            if (!full) return j;
            // Speed is in blocks per tick, from the storm's motion or the cell's drift.
            double speed = Math.hypot(vx, vz);
            j.addProperty("label", label);
            if (speed > 0.005) {
                // Bearing measured with north as -z and east as +x. For example, vx = 0.1 and vz =
                // 0 gives 90°, index (90 + 11.25) / 22.5 = 4, so "E". It is omitted at speeds of
                // 0.005 or below.
                double deg = (Math.toDegrees(Math.atan2(vx, -vz)) + 360) % 360;
                j.addProperty("moving", COMPASS[(int) ((deg + 11.25) / 22.5) % 16]);
            }
            j.addProperty("vx", round(vx, 5));
            j.addProperty("vz", round(vz, 5));
            j.addProperty("speed", round(speed, 4));
            j.addProperty("max", max);
            if (ours != null) j.addProperty("ours", ours);
            if (virtual) j.addProperty("virtual", true);
            return j;
        }
    }

    /**
     * Every storm to show: the loaded storm objects, plus the virtual cells that
     * do not exist as objects yet.
     */
    private static List<Storm> storms(WeatherManagerServer wm, WeatherState state, String season) {
        // Combines the live storm objects with the virtual cells from `Cells`, reading `cellNow`
        // for the cells' positions and stages. `tick` must set it first.
        List<Storm> out = new ArrayList<>();
        // A winter sub-season makes every storm object's precipitation snow, whatever its
        // temperature.
        boolean winter = season.contains("WINTER");
        for (WeatherObject wo : wm.getStormObjects()) {
            // Dead objects are skipped. So are objects that are neither particle storms nor
            // StormObjects.
            if (wo.isDead) continue;
            String ours = null;
            int stage = 0;
            int max = 0;
            boolean cyclone = false;
            boolean particle = false;
            String kind;
            String label;
            String ptype;
            // Particle storms have no stage or tracking tag. A snowstorm precipitates snow,
            // anything else is dust.
            if (wo instanceof WeatherObjectParticleStorm ps) {
                particle = true;
                boolean snow = ps.getType() == WeatherObjectParticleStorm.StormType.SNOWSTORM;
                kind = snow ? "snowstorm" : "sandstorm";
                label = snow ? "Snowstorm" : "Sandstorm";
                ptype = snow ? "snow" : "dust";
            } else if (wo instanceof StormObject so) {
                stage = so.levelCurIntensityStage;
                max = so.levelStormIntensityMax;
                // Only water-type storms can become cyclones and tropical systems.
                cyclone = so.stormType == StormObject.TYPE_WATER;
                ours = state.tracked.get(so.ID);
                // The storm's own temperature decides the precipitation type.
                boolean cold = winter || so.levelTemperature < 0.15f;
                // Cold means snow. Below 0.3 it is a mix, otherwise rain. A winter season forces
                // snow.
                ptype = cold ? "snow" : so.levelTemperature < 0.3f ? "mix" : "rain";
                if (so.isFirenado) {
                    kind = "tornado";
                    label = "Firenado";
                } else if (stage >= StormObject.STATE_FORMING) {
                    // From STATE_FORMING upward, the stage minus 3 gives the F-scale or category
                    // number in the label.
                    int f = stage - 3;
                    kind = cyclone ? "cyclone" : "tornado";
                    label = cyclone ? "Cyclone \u00b7 category " + f : "Tornado \u00b7 F" + f;
                } else if (stage == StormObject.STATE_HAIL) {
                    kind = "hail";
                    label = "Hailstorm";
                } else if (stage == StormObject.STATE_HIGHWIND) {
                    kind = "wind";
                    label = "High winds";
                } else if (stage == StormObject.STATE_THUNDER) {
                    kind = cold ? "snowstorm" : "thunder";
                    label = cold ? "Blizzard" : "Thunderstorm";
                } else if (so.attrib_precipitation || so.levelWater > 0) {
                    kind = cold ? "snowstorm" : "rain";
                    label = cold ? "Snowfall" : "Rain";
                } else {
                    // Cloudless storms are shown only when tracked.
                    if (so.isCloudlessStorm() && ours == null) continue;
                    kind = "cloud";
                    label = "Cloud cover";
                    ptype = "none";
                }
                // A tracking tag replaces the label. Tornadoes and cyclones keep their stage label
                // after the tag's name, for example "Supercell · Tornado · F2".
                if (ours != null) {
                    String name = switch (ours) {
                        case "tornado" -> "Supercell";
                        case "severe" -> "Thunderstorm";
                        case "squall" -> "Squall line";
                        case "derecho" -> "Derecho";
                        case "hurricane" -> "Hurricane";
                        case "tropical_storm" -> "Tropical storm";
                        case "blizzard" -> "Blizzard";
                        case "cell" -> "Thunderstorm";
                        default -> Character.toUpperCase(ours.charAt(0)) + ours.substring(1).replace('_', ' ');
                    };
                    // Unknown tags are shown capitalised with underscores as spaces, so
                    // "ice_storm" becomes "Ice storm".
                    label = kind.equals("tornado") || kind.equals("cyclone") ? name + " \u00b7 " + label : name;
                }
            } else {
                continue;
            }
            // A storm with no motion vector is treated as still.
            double vx = wo.motion == null ? 0 : wo.motion.f_82479_;
            double vz = wo.motion == null ? 0 : wo.motion.f_82481_;
            // The size is never below 32 blocks, which keeps small storms visible on the map.
            out.add(new Storm(wo.ID, wo.pos.f_82479_, wo.pos.f_82481_, Math.max(32, wo.getSize()),
                kind, label, stage, max, cyclone, particle, ptype, ours, vx, vz, false));
        }
        // Cells are positioned at the tick the export sampled, not at a fresh clock reading.
        long now = cellNow;
        // A cell's stage and position are functions of time, computed at `now` rather than stored.
        for (Cells.Cell c : Cells.visible()) {
            int stage = c.stage(now);
            double[] p = c.pos(now);
            boolean snow = c.type.equals("snow");
            String kind, label;
            if (c.type.equals("hurricane")) {
                kind = "cyclone";
                // The category counts from STATE_STAGE1: a peak of STATE_STAGE1 is category 1, and
                // lower peaks are also shown as 1.
                label = "Hurricane \u00b7 Category " + Math.max(1, c.peak - StormObject.STATE_STAGE1 + 1);
            } else if (c.type.equals("cloud")) {
                kind = "cloud"; label = "Cloud cover";
            } else if (snow) {
                kind = "snowstorm"; label = stage >= 1 ? "Snow squall" : "Snowfall";
            } else if (c.type.equals("rain")) {
                kind = "rain"; label = "Rain";
            } else if (stage >= StormObject.STATE_FORMING) {
                kind = "tornado"; label = "Supercell \u00b7 Tornado \u00b7 F" + (stage - 3);
            } else if (stage == StormObject.STATE_HAIL) {
                kind = "hail"; label = c.type.equals("supercell") ? "Supercell \u00b7 Hail" : "Hailstorm";
            } else if (stage == StormObject.STATE_HIGHWIND) {
                kind = "wind"; label = c.type.equals("supercell") ? "Supercell" : "Severe thunderstorm";
            } else if (stage >= StormObject.STATE_THUNDER) {
                kind = "thunder"; label = c.type.equals("supercell") ? "Supercell" : "Thunderstorm";
            } else {
                // Below thunder a cell is just a shower.
                kind = "rain"; label = "Shower";
            }
            // Only cloud cells have no precipitation. Cells other than snow count as rain.
            String ptype = c.type.equals("cloud") ? "none" : snow ? "snow" : "rain";
            double vx = c.dirX() * c.speed;
            double vz = c.dirZ() * c.speed;
            if (c.plan != null) label = "Planned \u00b7 " + label;
            // The id is negated, so cells and storm objects with the same positive number never
            // clash. Supercells are tagged "tornado" and hurricanes "hurricane", matching the
            // tracked storm objects.
            out.add(new Storm(-c.id, p[0], p[1], c.size, kind, label, stage, c.peak,
                c.type.equals("hurricane"), false, ptype,
                c.type.equals("supercell") ? "tornado" : c.type.equals("hurricane") ? "hurricane" : null,
                vx, vz, true));
        }
        return out;
    }

    private static double round(double v, int places) {
        // Rounds half up at the given number of decimals: round(3.14159, 2) = 314 / 100 = 3.14,
        // and places 0 gives whole numbers.
        double k = Math.pow(10, places);
        return Math.round(v * k) / k;
    }
}
