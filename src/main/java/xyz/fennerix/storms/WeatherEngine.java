/*
 * Drives the server's weather once a second from the end phase of each server tick. It pushes the
 * current season's table into weather2's static settings and moves fronts, highs and planned
 * systems through their life. It also rolls and announces heat waves and cold snaps, and keeps
 * tracked storms on their headings. Then it spawns tornadoes, squall lines, severe storms,
 * cyclones and snowstorms where fronts and the air allow. Fronts, highs, events and tracked storm
 * ids live in the level's WeatherState, which is marked dirty whenever one of these steps changes
 * it. The steps also share one Random and the loaded season tables.
 */
package xyz.fennerix.storms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import weather2.ServerTickHandler;
import weather2.config.ConfigMisc;
import weather2.config.ConfigSand;
import weather2.config.ConfigSnow;
import weather2.config.ConfigStorm;
import weather2.config.ConfigTornado;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;
import weather2.weathersystem.wind.WindManager;

import xyz.fennerix.storms.weder.Winter;

/**
 * The driver. Once a second it applies the season to weather2's settings, moves fronts and
 * highs, runs heat waves and cold snaps, steers our storms and spawns new ones along the fronts.
 */
final class WeatherEngine {
    private WeatherEngine() {}

    // ---------------------------------------------------------------- profiles

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The shape Gson reads and writes: sub-season name to profile, in insertion order, so the file
     * keeps the order the tables were written in.
     */
    private static final Type SHAPE = new TypeToken<LinkedHashMap<String, SeasonProfile>>() {}.getType();
    /**
     * Shared by every roll in the engine: spawning, planning, offsets and event lengths.
     */
    static final Random RANDOM = new Random();

    /**
     * Ticks in one game day. Per-day rates and day counts throughout are converted with it.
     */
    static final long DAY = 24000;
    static final double STORM_SPEED = 3.0;
    /**
     * Fixed id of the air mass modifier, used to find, replace and remove the engine's own
     * modifier on each player.
     */
    private static final UUID FEEL = UUID.fromString("7a3e1c55-9d0b-4c1e-8f7a-2b6e5d4c3a01");

    // The tables live on disk so they can be tuned. A failure to read keeps the tables
    // already loaded.
    private static Map<String, SeasonProfile> profiles = SeasonProfile.defaults();

    /**
     * The sub-season tables sit in an auren_storms folder under the game's config directory.
     */
    static Path profileFile() {
        return FMLPaths.CONFIGDIR.get().resolve("auren_storms").resolve("seasons.json");
    }

    /** (Re)read the sub-season tables. */
    static String loadProfiles() {
        // Returns a one-line report for whoever asked for the reload. On a read or parse failure
        // the current table stays in use and the message carries the error.
        Path file = profileFile();
        try {
            // Keyed by sub-season, so a default sub-season missing from the file is filled
            // in beside the tuning already on disk.
            Map<String, SeasonProfile> table = new LinkedHashMap<>();
            // A missing file is seeded from the defaults and written out.
            boolean write = !Files.exists(file);
            if (!write) {
                Map<String, SeasonProfile> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SHAPE);
                // Gson returns null for an empty file; that is treated as a parse error so the old
                // table is kept rather than replaced by defaults alone.
                if (read == null) throw new JsonParseException("empty file");
                table.putAll(read);
            }
            // Only absent keys are filled, so tuned entries are never overwritten; adding one
            // forces a rewrite so the file then lists every sub-season.
            for (var d : SeasonProfile.defaults().entrySet())
                if (table.putIfAbsent(d.getKey(), d.getValue()) == null) write = true;
            if (write) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(table, SHAPE), StandardCharsets.UTF_8);
            }
            // The table is swapped in only after reading and any write succeed, so a half-read
            // file never becomes the live table.
            profiles = table;
            return (write ? "wrote " : "loaded ") + table.size() + " sub-seasons at " + file;
        } catch (IOException | JsonParseException e) {
            AurenStorms.LOG.error("Auren weather: could not read {}; keeping the seasons already loaded", file, e);
            return "could not read " + file + ": " + e.getMessage();
        }
    }

    /**
     * The live table itself, unweighted; callers that need the winter storm weight go through
     * profileFor.
     */
    static Map<String, SeasonProfile> profiles() { return profiles; }

    /** The table for the season we are in. */
    static SeasonProfile profile(Level level) {
        // Uses the sub-season the level is in now, so rates may change at a season boundary
        // between ticks.
        return profileFor(Seasons.subSeason(level));
    }

    // Winter's storm weight rides on a per-season copy, rebuilt when the table or the
    // weight changes, so the loaded table itself stays unweighted.
    private static final Map<String, Object[]> weighed = new HashMap<>();

    /** A named sub-season's table, winter storm weight applied; an empty profile when unknown. */
    static SeasonProfile profileFor(String sub) {
        // An unknown name yields a fresh profile with its field defaults, never null, so callers
        // need no null check.
        SeasonProfile p = profiles.get(sub);
        if (p == null) return new SeasonProfile();
        // Only sub-season names ending in _WINTER carry the storm weight; every other one uses the
        // table unchanged.
        double w = sub.endsWith("_WINTER") ? Winter.stormWeight() : 1.0;
        if (w == 1.0) return p;
        Object[] have = weighed.get(sub);
        // The cache entry is rebuilt when the table object changed (a reload makes new objects,
        // caught by identity) or the weight changed. Otherwise the same weighted copy is reused
        // each second.
        if (have == null || have[0] != p || (double) have[1] != w) {
            // A Gson round trip gives an independent copy, so scaling it leaves the loaded table
            // untouched. With weight 1.5 and 0.4 snowstorms a day in the file, the copy holds 0.6.
            SeasonProfile copy = GSON.fromJson(GSON.toJson(p), SeasonProfile.class);
            copy.snowstormsPerDay *= w;
            copy.severeStormsPerDay *= w;
            copy.coldSnapsPerDay *= w;
            // Each entry holds the source table, the weight it was built with and the weighted
            // copy, in that order.
            weighed.put(sub, have = new Object[] { p, w, copy });
        }
        return (SeasonProfile) have[2];
    }

    // ---------------------------------------------------------------- the tick

    /** Most systems on the map at once; further due systems are held back. */
    static final int MAX_SYSTEMS = 7;
    /** How far ahead systems are planned. */
    static final long HORIZON_TICKS = 30 * 60 * 20L;

    /**
     * Runs on every server tick for the map export, and the rest only every 20th tick, so the
     * steps below run once a second. Storm spawning needs players online. Temperature feel and
     * warnings run every 100 ticks.
     */
    static void onServerTick(TickEvent.ServerTickEvent event) {
        // The start phase and a disabled config skip everything, the export included.
        if (event.phase != TickEvent.Phase.END || !StormConfig.ENABLED.get()) return;
        MinecraftServer server = event.getServer();
        MapExport.tick(server);
        // The server's tick count modulo 20 gates everything after the export to one pass a
        // second; chance relies on this rate.
        if (server.m_129921_() % 20 != 0) return;

        // Only the overworld is driven; without a weather2 manager for it the engine does nothing
        // this pass.
        ServerLevel level = server.m_129783_();
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        if (wm == null) return;
        // Read once per pass so every step below rolls against the same season table.
        SeasonProfile season = profile(level);
        WeatherState state = WeatherState.get(level);
        long now = level.m_46467_();

        // Settings come first so the season and pressure take effect before fronts move and storms
        // spawn. Fronts are updated before steering and spawning so both see this second's fronts.
        applyWeather2Settings(level, wm, season, state, now);
        fronts(level, wm, state, season, now);
        airEvents(level, state, season, now);
        steer(level, wm, state);
        if (server.m_129921_() % 100 == 0) {
            // Every 100 ticks, so Cold Sweat's modifier is refreshed every five seconds rather
            // than every second.
            feelTemperature(level, state, now);
        }
        Plans.tick(level, wm, state, now);
        Cells.tick(level, wm, state, season, now);
        // storms picks a focus player, so it only runs with someone online.
        if (!level.m_6907_().isEmpty()) storms(level, wm, state, season, now);
        if (server.m_129921_() % 100 == 0) {
            // The house radar warnings replace the per-player warnings when enabled.
            if (StormConfig.HOUSE_RADAR_WARNINGS.get()) state.houseWarnings.tick(level, wm, state);
            else if (!level.m_6907_().isEmpty()) Warnings.tick(level, wm, state, now);
        }
    }

    // ---------------------------------------------------------------- weather2 settings

    private static void applyWeather2Settings(ServerLevel level, WeatherManagerServer wm, SeasonProfile s,
                                              WeatherState state, long now) {
        // weather2's own deadly storm spawning is switched off; we spawn ours.
        ConfigStorm.Server_Storm_Deadly_TimeBetweenInTicks = -1;
        ConfigStorm.Server_Storm_Deadly_TimeBetweenInTicks_Land_Based = -1;
        ConfigStorm.Player_Storm_Deadly_TimeBetweenInTicks = -1;
        ConfigStorm.Player_Storm_Deadly_TimeBetweenInTicks_Land_Based = -1;
        // Tornadoes are not aimed at a player when they spawn; we steer them.
        ConfigTornado.Storm_Tornado_aimAtPlayerOnSpawn = false;

        // Keep the simulation box wide enough to hold storms spawned at our spawn distance.
        ConfigMisc.Misc_simBoxRadiusCutoff = Math.max(ConfigMisc.Misc_simBoxRadiusCutoff,
                StormConfig.SPAWN_DISTANCE.get() + 700);

        // Rain odds follow the pressure at the players' centre: lower pressure, more rain.
        // A heat wave makes rain three times rarer.
        boolean heatWave = state.events.stream()
                .anyMatch(e -> "heat_wave".equals(e.kind) && e.now(now) > 0.0);
        // Pressure is read at the players' average position, or at spawn when nobody is on.
        BlockPos c = centre(level);
        List<Pressure.Centre> cs = Pressure.centres(state, now);
        // A factor of exp(deviation/10) clamped to 0.35..3. At 1003 hPa it is exp(-1) ≈ 0.37, so
        // odds of 100 become 37 and rain is more likely. At 1023 hPa it is about 2.72, giving 272.
        // Below about 1002.5 hPa the clamp holds it at 0.35.
        double rainFactor = Mth.m_14008_(
                Math.exp((Pressure.at(cs, c.m_123341_(), c.m_123343_()) - 1013.0) / 10.0), 0.35, 3.0);
        // Kept at 1 or more, since odds-to-one of zero would have no meaning.
        ConfigStorm.Storm_Rain_OddsTo1 = (int) Math.max(1,
                Math.round((heatWave ? s.rainOddsTo1 * 3 : s.rainOddsTo1) * rainFactor));
        if (StormConfig.PRESSURE_WIND.get()) {
            // The pressure field sets the global wind direction and speed.
            double[] w = Pressure.wind(cs, c.m_123341_(), c.m_123343_());
            // The wind vector's length is treated as km/h.
            double kmh = Math.hypot(w[0], w[1]);
            WindManager wind = wm.getWindManager();
            // Below 0.5 the direction is left as it was, since the angle of a near-zero vector is
            // noise. atan2(-x, z) matches along, so a wind of (0, 10) gives angle 0, the same as
            // along(0).
            if (kmh > 0.5) wind.windAngleGlobal = (float) Math.toDegrees(Math.atan2(-w[0], w[1]));
            // Speed scales to weather2's 0..1 range: 22.5 km/h gives 0.5, and 45 km/h or more
            // gives 1.
            wind.windSpeedGlobal = (float) Math.min(1.0, kmh / 45.0);
        }
        // A heat wave doubles the sandstorm odds.
        ConfigSand.Sandstorm_OddsTo1 = heatWave ? Math.max(2, s.sandstormOddsTo1 / 2) : s.sandstormOddsTo1;
        ConfigSnow.Snowstorm_OddsTo1 = s.w2SnowstormOddsTo1;
        ConfigSnow.Snowstorm_TimeBetweenInTicks = s.w2SnowstormGapTicks;
        ConfigSnow.Snowstorm_Snow_Buildup_LoopAmountBase = s.snowBuildupPerPass;
        ConfigSnow.Snowstorm_Snow_Block_Max_Height = s.snowMaxLayers;
        ConfigStorm.Storm_HailPerTick = s.hailPerTick;
        ConfigStorm.Storm_OddsTo1OfHighWindWaterSpout = s.waterspoutOddsTo1;
    }

    /**
     * The mean of the players' x and z, at a fixed height of 64, or the level's spawn point when
     * the level has no players.
     */
    static BlockPos centre(ServerLevel level) {
        if (level.m_6907_().isEmpty()) return level.m_220360_();
        double x = 0, z = 0;
        for (ServerPlayer p : level.m_6907_()) { x += p.m_20185_(); z += p.m_20189_(); }
        int n = level.m_6907_().size();
        return BlockPos.m_274561_(x / n, 64, z / n);
    }

    // ---------------------------------------------------------------- fronts

    private static void fronts(ServerLevel level, WeatherManagerServer wm, WeatherState state, SeasonProfile s, long now) {
        // Collects whether anything changed so the state is marked dirty once at the end.
        boolean changed = false;
        BlockPos mid = level.m_220360_();

        // Occlusion: once a cold front catches the warm front of its system, the warm one
        // goes and the cold one becomes occluded.
        for (Front cold : new ArrayList<>(state.fronts)) {
            // Each cold front is checked against every warm front of the same system.
            if (cold.type != Front.Type.COLD) continue;
            for (Front warm : new ArrayList<>(state.fronts)) {
                if (warm.type != Front.Type.WARM || warm.system != cold.system) continue;
                // Distances are measured from spawn; once the cold front's base distance is no
                // greater than the warm one's, it has caught up.
                if (cold.baseDistance(mid.m_123341_(), mid.m_123343_(), now) <= warm.baseDistance(mid.m_123341_(), mid.m_123343_(), now)) {
                    cold.type = Front.Type.OCCLUDED;
                    cold.strength *= 0.8;
                    cold.bulge = 0;
                    // The lists are iterated over copies, so removing the warm front here is
                    // allowed mid-loop.
                    state.fronts.remove(warm);
                    AurenStorms.LOG.info("Auren weather: front {} caught front {} and occluded", cold.id, warm.id);
                    changed = true;
                }
            }
        }

        // Fronts that have passed every corner of the map, or outlived their life, go.
        double[][] corners = corners(level);
        Iterator<Front> it = state.fronts.iterator();
        while (it.hasNext()) {
            Front f = it.next();
            boolean past = true;
            // A front is past only when all four corners lie more than 2500 blocks behind it, that
            // is, at a signed distance below -2500.
            for (double[] c : corners) past &= f.signedDistance(c[0], c[1], now) < -2500;
            // Removal through the iterator keeps the live list safe while it is walked.
            if (past || now > f.dies) { it.remove(); changed = true; }
        }
        // Highs carry their own death time and no distance test.
        if (state.highs.removeIf(h -> now >= h.dies)) changed = true;

        // Put every planned front that has fallen due on the map; when the map already holds
        // the most systems, a new system is pushed back a quarter day.
        Iterator<Front> pi = state.planned.iterator();
        while (pi.hasNext()) {
            Front f = pi.next();
            // A front not yet due stays in the plan.
            if (f.born > now) continue;
            // The cap counts distinct systems on the map. A front whose system is already present
            // is still let in, so the second front of a pair is never held back from its partner.
            if (systems(state) >= MAX_SYSTEMS && state.fronts.stream().noneMatch(g -> g.system == f.system)) {
                // Held back 6000 ticks and tried again on a later pass.
                f.born = now + DAY / 4;
                continue;
            }
            // The born time is reset to now, so a front that fell due late still starts fresh
            // rather than already moved along its track.
            pi.remove();
            // Fronts are placed in order, so a front may be blocked by the cap after one before it
            // filled the last slot.
            f.born = now;
            state.fronts.add(f);
            AurenStorms.LOG.info("Auren weather: new system {}: {} front {} strength {} heading {} ({})",
                f.system, f.type, f.id, String.format("%.2f", f.strength), Math.round(f.heading), Seasons.subSeason(level));
            changed = true;
        }

        // A fresh world starts with a first system already near spawn.
        if (state.fronts.isEmpty() && state.planned.isEmpty() && state.nextSystemId <= 1) {
            // Only when there are no fronts, nothing planned and no system id yet handed out, so
            // this happens once per world.
            Climatology.Track track = Climatology.pick(Seasons.subSeason(level), RANDOM);
            // The first system starts 0.35 of the half-border, capped at 16384, from spawn, so it
            // is already close. A 10000-block border gives 1750 blocks.
            double r = Math.min(16384, level.m_6857_().m_61959_() / 2);
            for (Front f : system(level, state, s, track, track.roll(RANDOM), now,
                    level.m_220360_(), r * 0.35)) {
                state.fronts.add(f);
                AurenStorms.LOG.info("Auren weather: first system {}: {} front {}", f.system, f.type, f.id);
            }
            changed = true;
        }
        // Planning runs every pass, after due fronts left the plan, so the plan is topped up as it
        // empties.
        if (planAhead(level, wm, state, now)) changed = true;
        // One dirty mark covers all the changes above.
        if (changed) state.m_77762_();
    }

    /**
     * How far ahead to plan: HORIZON_TICKS from now, or a day past the end of the season
     * (looked at no more than 15 days ahead) when that is later.
     */
    static long horizon(ServerLevel level, long now) {
        // Without a season clock only the fixed horizon is used.
        Seasons.Clock clock = Seasons.clock(level);
        long h = now + HORIZON_TICKS;
        // The season term is the earlier of the season end and fifteen days ahead, plus one day.
        // The later of that and now plus HORIZON_TICKS wins.
        return clock == null
            ? h
            : Math.max(Math.min(clock.seasonEnd(), now + 15 * DAY) + DAY, h);
    }

    /**
     * The table that will be rolled at this moment. Past a season boundary this is the
     * table of the season that is coming, not of the one we are standing in.
     */
    static SeasonProfile profileAt(ServerLevel level, long t) {
        // Falls back to the level's current sub-season when there is no clock.
        Seasons.Clock clock = Seasons.clock(level);
        return clock == null ? profile(level) : profileFor(clock.subAt(t));
    }

    /**
     * Plans ahead of game time: pressure systems until the plan reaches the horizon
     * (at most twelve per call), and the days ahead rolled for heat waves and cold snaps,
     * each with the table of the season it falls in (see {@link #profileAt}).
     *
     * @return whether anything was planned
     */
    static boolean planAhead(ServerLevel level, WeatherManagerServer wm, WeatherState state, long now) {
        // HORIZON_TICKS is 36,000 ticks, thirty minutes at 20 ticks a second.
        long horizon = horizon(level, now);
        boolean changed = false;

        int guard = 0;
        // Planning continues while the latest booking falls short of the horizon. An empty plan
        // always gets one system, and the guard stops after twelve systems per call, so a long gap
        // is filled over several seconds.
        while ((latestBorn(state, now) < horizon || state.planned.isEmpty()) && guard++ < 12) {
            // Each system is rolled with the table of the moment it will be born, not now.
            plan(level, wm, state, profileAt(level, Math.max(now, latestBorn(state, now))), now);
            changed = true;
        }

        // Event days are rolled only past what was already rolled, so each day is rolled once
        // unless clearEvents resets the mark.
        if (state.eventsPlannedUntil < horizon) { planEvents(level, state, now, horizon); changed = true; }
        return changed;
    }

    /** The latest moment a system is already booked for. */
    static long latestBorn(WeatherState state, long now) {
        // With nothing booked this returns 100000 ticks in the past, which is below any horizon,
        // so planAhead always books something.
        long last = now - 100_000;
        for (Front f : state.fronts) last = Math.max(last, f.born);
        for (Front f : state.planned) last = Math.max(last, f.born);
        return last;
    }

    /** Rolls each whole day between what was already planned and the horizon for heat waves and cold snaps. */
    static void planEvents(ServerLevel level, WeatherState state, long now, long horizon) {
        // Rolling starts at the later of what was rolled before and now.
        long from = Math.max(state.eventsPlannedUntil, now);
        BlockPos spawn = level.m_220360_();
        List<Front> all = new ArrayList<>(state.fronts);
        all.addAll(state.planned);
        // Starts at the first whole day after from. With from = 30000, floorDiv gives 1 and the
        // first rolled day starts at 48000. Days continue while their start is within the horizon.
        for (long day = Math.floorDiv(from, DAY) + 1; day * DAY <= horizon; day++) {
            long t = day * DAY;
            SeasonProfile s = profileAt(level, t);
            List<Pressure.Centre> cs = Pressure.centres(all, state.highs, t);
            // Fronts both on the map and planned feed the pressure field of that future moment,
            // read at spawn.
            double high = Pressure.highness(cs, spawn.m_123341_(), spawn.m_123343_());
            double warmth = 0;
            // Only centres with positive pressure, the highs, add their warmth.
            for (Pressure.Centre pc : cs) if (pc.hPa() > 0) warmth += pc.warmthC();
            // Warm highs raise the odds of a heat wave and cold highs of a cold snap.
            if (RANDOM.nextDouble() < s.heatWavesPerDay * (1 + (warmth > 1 ? 2 * high : 0))
                && !eventDuring(state, "heat_wave", t))
                planEvent(state, "heat_wave", s.heatWaveMinC
                    + RANDOM.nextDouble() * (s.heatWaveMaxC - s.heatWaveMinC), t);
            // The chance of each day is the per-day rate, tripled at most when the highs are warm
            // or cold. With 0.05 heat waves a day, highness 0.5 and warmth above 1, the chance is
            // 0.05 × 2 = 0.1.
            if (RANDOM.nextDouble() < s.coldSnapsPerDay * (1 + (warmth < -1 ? 2 * high : 0))
                && !eventDuring(state, "cold_snap", t))
                planEvent(state, "cold_snap", -(s.coldSnapMinC
                    + RANDOM.nextDouble() * (s.coldSnapMaxC - s.coldSnapMinC)), t);
        }
        // Marks the horizon as rolled even if no event was placed.
        state.eventsPlannedUntil = horizon;
    }

    /** Whether an event of this kind is still running half a day before t. */
    private static boolean eventDuring(WeatherState state, String kind, long t) {
        // Any event of the kind whose end is later than half a day before t counts, planned or
        // running, so events of one kind never overlap or follow within half a day.
        return state.events.stream().anyMatch(e -> e.kind.equals(kind) && e.end > t - 12000);
    }

    private static void planEvent(WeatherState state, String kind, double c, long dayStart) {
        WeatherState.AirEvent e = new WeatherState.AirEvent();
        e.kind = kind;
        e.degreesC = c;
        // The start falls at a random time in the first half of the day.
        e.start = dayStart + (long) (RANDOM.nextDouble() * DAY * 0.5);
        // Lasts two, three or four whole days.
        e.end = e.start + (2 + RANDOM.nextInt(3)) * DAY;
        state.events.add(e);
    }

    /** The heat waves and cold snaps running or planned. */
    static String describeEvents(ServerLevel level) {
        // Planned events show when they begin and for how long. Running ones show their current
        // strength from AirEvent.now and the days left, never negative.
        WeatherState state = WeatherState.get(level);
        long now = level.m_46467_();
        if (state.events.isEmpty()) return "No heat wave or cold snap is running or planned.";
        StringBuilder sb = new StringBuilder();
        for (WeatherState.AirEvent e : state.events) {
            sb.append(e.start > now
                ? String.format("%s of %+.1f C, begins in %.1f day(s), for %.1f%n",
                    e.kind, e.degreesC, (e.start - now) / (double) DAY, (e.end - e.start) / (double) DAY)
                : String.format("%s of %+.1f C, running (%+.1f C now), %.1f more day(s)%n",
                    e.kind, e.degreesC, e.now(now), Math.max(0, e.end - now) / (double) DAY));
        }
        // Drops the final line break for chat.
        return sb.toString().stripTrailing();
    }

    /** Ends every heat wave and cold snap; the days ahead are rolled again. */
    static String clearEvents(ServerLevel level) {
        // Planned and running events go alike.
        WeatherState state = WeatherState.get(level);
        int n = state.events.size();
        state.events.clear();
        // Forget how far was planned, so the days ahead are rolled again.
        state.eventsPlannedUntil = 0;
        state.m_77762_();
        // The forecast export is told so it no longer shows the cleared events.
        MapExport.forecastChanged();
        AurenStorms.LOG.info("Auren weather: {} heat wave(s) and cold snap(s) cleared by staff", n);
        return n + " heat wave(s) and cold snap(s) ended; the days ahead will be rolled again from the season table.";
    }

    static int systems(WeatherState state) {
        // The number of distinct system ids among the fronts on the map; planned fronts do not
        // count.
        return (int) state.fronts.stream().mapToInt(f -> f.system).distinct().count();
    }

    /** The four corners of the world border, at most 16384 blocks from its centre. */
    static double[][] corners(ServerLevel level) {
        var wb = level.m_6857_();
        // Half the border's size, capped at 16384. A 10000-block border gives corners 5000 blocks
        // out on each axis from its centre.
        double r = Math.min(16384, wb.m_61959_() / 2);
        double cx = wb.m_6347_(), cz = wb.m_6345_();
        return new double[][] { {cx - r, cz - r}, {cx + r, cz - r}, {cx - r, cz + r}, {cx + r, cz + r} };
    }

    /** Books the next system after the latest one, spaced by the season it is born into. */
    static void plan(ServerLevel level, WeatherManagerServer wm, WeatherState state, SeasonProfile s, long now) {
        // The new system is spaced after the latest booking, whether on the map or planned.
        long last = latestBorn(state, now);
        Seasons.Clock clock = Seasons.clock(level);
        String sub = clock == null ? Seasons.subSeason(level) : clock.subAt(Math.max(now, last));
        // The mean gap is a day divided by the sub-season's systems per day, scaled by a random
        // factor between 0.6 and 1.4. At two systems a day the gap falls between 7200 and 16800
        // ticks.
        long gap = (long) ((double) DAY / Climatology.systemsPerDay(sub) * (0.6 + 0.8 * RANDOM.nextDouble()));
        // Never sooner than 1200 ticks from now.
        long at = Math.max(now + DAY / 20, last + gap);
        Climatology.Track track = Climatology.pick(sub, RANDOM);
        double r = Math.min(16384, level.m_6857_().m_61959_() / 2);
        // A planned system begins outside the map's corners and moves in.
        state.planned.addAll(system(level, state, s, track, track.roll(RANDOM), at,
            level.m_220360_(), r * Math.sqrt(2) + 500));
    }

    /** Sends a new system at the given point now, 3000 blocks out. */
    static void newSystem(ServerLevel level, WeatherManagerServer wm, WeatherState state, SeasonProfile s, long at, BlockPos c) {
        // Uses the current sub-season for the track, and places the fronts straight on the map
        // rather than in the plan.
        Climatology.Track track = Climatology.pick(Seasons.subSeason(level), RANDOM);
        for (Front f : system(level, state, s, track, track.roll(RANDOM), at, c, 3000)) {
            state.fronts.add(f);
            AurenStorms.LOG.info("Auren weather: new system {}: {} front {} strength {} heading {} ({})",
                f.system, f.type, f.id, String.format("%.2f", f.strength), Math.round(f.heading), Seasons.subSeason(level));
        }
        state.m_77762_();
    }

    /**
     * A storm system on the given track, moving along {@code heading}, its fronts starting
     * {@code edge} blocks back from {@code mid}: one stationary front, a warm and cold pair,
     * or a single cold front, plus a high behind it unless stationary.
     */
    static List<Front> system(ServerLevel level, WeatherState state, SeasonProfile s, Climatology.Track track, float heading, long at, BlockPos mid, double edge) {
        List<Front> out = new ArrayList<>();
        // The system id is taken and incremented here, so every call uses up one id even before
        // fronts are made.
        int sys = state.nextSystemId++;
        // A strength between the table's minimum and maximum, times the track's strength. A
        // maximum below the minimum collapses to the minimum.
        double strength = (s.frontStrengthMin + RANDOM.nextDouble() * Math.max(0, s.frontStrengthMax - s.frontStrengthMin)) * track.strength;

        double roll = RANDOM.nextDouble();
        // Per-system offset along the front and drift.
        double r = Math.min(16384, level.m_6857_().m_61959_() / 2);
        // The along-front offset is at most half of the smaller of the map half-size and the edge
        // distance either way.
        double s0 = (RANDOM.nextDouble() - 0.5) * Math.min(r, edge);
        // A drift between -0.04 and 0.04, shared by both fronts of a pair.
        double drift = (RANDOM.nextDouble() - 0.5) * 0.08;

        // The same roll decides the front layout here and the high below, so a stationary system
        // never gets a high.
        if (roll < s.stationaryChance) {
            // One slow front starting close by, living a day and a half.
            Front f = front(state, sys, Front.Type.STATIONARY, mid, heading, 900, 0.004,
                strength * 0.7, at, 3 * DAY / 2);
            f.roll(RANDOM);
            f.a1 *= 1.6;
            out.add(f);
        } else if (track.pair) {
            // The warm front starts edge blocks back along the heading, and the cold one 4000
            // blocks further back, so the cold front has to catch up before it occludes.
            Front warm = front(state, sys, Front.Type.WARM, mid, heading, edge, track.warmSpeed, strength * 0.8, at, 8 * DAY);
            Front cold = front(state, sys, Front.Type.COLD, mid, heading, edge + 4000, track.coldSpeed, strength, at, 8 * DAY);
            // Both fronts share the same offset, drift and bulge width.
            for (Front f : List.of(warm, cold)) {
                f.roll(RANDOM);
                f.s0 = s0;
                f.drift = drift;
                f.bulgeWidth = 2500 + 1500 * RANDOM.nextDouble();
            }
            // Opposite bulges, with the same width copied over, give the pair a matching bend.
            warm.bulge = -1400;
            cold.bulge = 1400;
            cold.bulgeWidth = warm.bulgeWidth;
            warm.depthScale = cold.depthScale = track.lowDepth;
            out.add(warm);
            out.add(cold);
        } else {
            // A single cold front with no warm front ahead of it.
            Front f = front(state, sys, Front.Type.COLD, mid, heading, edge, track.coldSpeed, strength, at, 8 * DAY);
            f.depthScale = track.lowDepth;
            f.roll(RANDOM);
            f.s0 = s0;
            f.drift = drift;
            // A bulge between -270 and 630, so it leans forward more often.
            f.bulge = (RANDOM.nextDouble() - 0.3) * 900;
            out.add(f);
        }
        // A high follows behind every system but a stationary one.
        if (roll >= s.stationaryChance) {
            state.highs.add(high(level, sys, heading, mid, edge + 9000, s0, at, track));
        }
        AurenStorms.LOG.debug("Auren weather: system {} will be {}", sys, track.said);
        return out;
    }

    /** The high a system carries behind it, placed to one side of its track. */
    static Pressure.High high(ServerLevel level, int system, float heading, BlockPos mid, double behind, double s0, long at, Climatology.Track track) {
        // Speed is set again further down from the track; this first value never survives.
        Pressure.High h = new Pressure.High();
        h.id = system;
        h.heading = heading;
        h.speed = 0.2;
        // The heading's unit direction, the same one along uses.
        double dx = -Math.sin(Math.toRadians(heading)), dz = Math.cos(Math.toRadians(heading));
        // The high sits 3000 to 7000 blocks to one side of the system's offset, picking the side
        // at random, and behind blocks back along the track.
        double side = s0 + (RANDOM.nextBoolean() ? 1 : -1) * (3000 + 4000 * RANDOM.nextDouble());
        h.x0 = mid.m_123341_() - dx * behind - dz * side;
        h.z0 = mid.m_123343_() - dz * behind + dx * side;
        // Strength and warmth depend on the season the high is born into.
        Seasons.Clock clock = Seasons.clock(level);
        String season = clock == null
            ? Seasons.subSeason(level) : clock.subAt(at);
        boolean winter = season.contains("WINTER");
        boolean summer = season.contains("SUMMER");
        // Base peak 16 to 26 in winter, 14 to 24 in summer, 10 to 20 otherwise, then scaled by the
        // track.
        h.peak = (winter ? 16 : summer ? 14 : 10) + RANDOM.nextDouble() * 10;
        h.peak *= track.highPeak;
        h.radius = 7500 + 3000 * RANDOM.nextDouble();
        // Cold air under winter highs, warm under summer ones, near neutral otherwise.
        h.warmthC = winter ? -(4 + 2 * RANDOM.nextDouble())
            : summer ? 3 + 2 * RANDOM.nextDouble() : (RANDOM.nextDouble() - 0.5) * 2;
        // An arctic track always brings cold air.
        if (track == Climatology.Track.ARCTIC) {
            h.warmthC = winter ? -(7 + 3 * RANDOM.nextDouble()) : -(2 + RANDOM.nextDouble());
        }
        // The track's cold front speed, held between 0.12 and 0.3.
        h.speed = Math.max(0.12, Math.min(track.coldSpeed, 0.3));
        h.born = at;
        double span = 2 * Math.min(16384, level.m_6857_().m_61959_() / 2);
        // The high lives long enough to travel from its start across twice the half-border and
        // 12000 blocks more. With behind 16571, a 10000-block border and speed 0.2, that is 38571
        // / 0.2 ≈ 192855 ticks, about eight days.
        h.dies = at + (long) ((behind + span + 12000) / h.speed);
        return h;
    }

    private static Front front(WeatherState state, int system, Front.Type type, BlockPos c,
                               float heading, double ahead, double speed, double strength,
                               long born, long life) {
        Front f = new Front();
        // Front ids come from the state's counter, separate from system ids.
        f.id = state.nextFrontId++;
        f.system = system;
        f.type = type;
        f.heading = heading;
        f.speed = speed;
        f.strength = strength;
        f.born = born;
        f.dies = born + life;
        // The front's origin sits ahead blocks back from c against its direction of travel, so it
        // reaches c after moving that far.
        f.ox = c.m_123341_() - f.dirX() * ahead;
        f.oz = c.m_123343_() - f.dirZ() * ahead;
        return f;
    }

    // ---------------------------------------------------------------- air events

    private static void airEvents(ServerLevel level, WeatherState state, SeasonProfile s, long now) {
        // Ended events go first, so the announcement loop never sees one.
        if (state.events.removeIf(e -> now > e.end)) state.m_77762_();
        for (WeatherState.AirEvent e : state.events) {
            // Each event is announced once, the first pass after it starts, and the flag is saved
            // so a restart does not repeat it.
            if (e.announced || now < e.start) continue;
            e.announced = true;
            state.m_77762_();
            // Length in rounded whole days, at least one, for the message.
            long days = Math.max(1, Math.round((e.end - e.start) / (double) DAY));
            AurenStorms.LOG.info("Auren weather: {} of {} C for {} days",
                e.kind, String.format("%.1f", e.degreesC), days);
            for (net.minecraft.server.level.ServerPlayer p : level.m_6907_())
                p.m_213846_(net.minecraft.network.chat.Component
                    .m_237110_("auren_storms.event." + e.kind, days)
                    .m_130938_(s2 -> s2.m_178520_(0xC7A64A)));
        }
    }

    /** Begins an air event now and announces it to every player. */
    static void startEvent(ServerLevel level, WeatherState state, String kind, double c, int days, long now) {
        // Unlike planEvent, the event starts now and is already marked announced, since players
        // are told here directly.
        WeatherState.AirEvent e = new WeatherState.AirEvent();
        e.kind = kind;
        e.degreesC = c;
        e.start = now;
        e.end = now + days * DAY;
        e.announced = true;
        state.events.add(e);
        state.m_77762_();
        AurenStorms.LOG.info("Auren weather: {} of {} C for {} days",
            kind, String.format("%.1f", c), days);
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_())
            p.m_213846_(net.minecraft.network.chat.Component
                .m_237110_("auren_storms.event." + kind, days)
                .m_130938_(s2 -> s2.m_178520_(0xC7A64A)));
    }

    // ---------------------------------------------------------------- feeling it

    /** Applies the air mass anomaly to Cold Sweat's world temperature, when that mod is present. */
    private static void feelTemperature(ServerLevel level, WeatherState state, long now) {
        // The attribute is looked up by name each time, so nothing happens when Cold Sweat is
        // absent.
        var world = ForgeRegistries.ATTRIBUTES.getValue(
            new ResourceLocation("cold_sweat", "world_temperature"));
        // A missing attribute means the mod is not loaded; every player is skipped.
        if (world == null) return;
        for (var p : level.m_6907_()) {
            var inst = p.m_21051_(world);
            if (inst == null) continue;
            // Rounded to hundredths so small changes do not replace the modifier each time.
            double mc = Math.round(Climate.anomalyC(state, p.m_20185_(), p.m_20189_(), now) / 25.0 * 100.0) / 100.0;
            // The anomaly is divided by 25 before rounding, so 5 C becomes 0.2 and 0.3 C becomes
            // 0.01.
            var cur = inst.m_22111_(FEEL);
            // An unchanged value leaves the modifier alone.
            if (cur != null && cur.m_22218_() == mc) continue;
            // The old modifier is removed before a new one is added with the same id, so the new
            // value replaces it rather than sitting beside it.
            if (cur != null) inst.m_22120_(FEEL);
            if (mc != 0) inst.m_22118_(new AttributeModifier(FEEL,
                "auren weather: air mass", mc, AttributeModifier.Operation.ADDITION));
        }
    }

    // ---------------------------------------------------------------- spawning

    static boolean chance(double perDay) {
        // Runs 1200 times a game day (24000 ticks / 20). With perDay = 2 each check succeeds with
        // chance 2/1200, about two hits a day. Zero or negative rates never fire.
        return perDay > 0 && RANDOM.nextDouble() < perDay / 1200.0; // evaluated every 20 ticks
    }

    private static boolean due(WeatherState state, String kind, double gapDays, long now) {
        // The gap is in days; a kind never spawned before takes whatever state.last returns for it
        // as its last time.
        return now - state.last(kind) > gapDays * DAY;
    }

    /** The nearest cold or occluded front. */
    @Nullable
    static Front nearestCold(WeatherState state, double x, double z, long now) {
        Front best = null;
        double bestD = Double.MAX_VALUE;
        for (Front f : state.fronts) {
            if (f.type != Front.Type.COLD && f.type != Front.Type.OCCLUDED) continue;
            // Compares absolute distance, so the nearest front may be ahead of the point or behind
            // it.
            double d = Math.abs(f.signedDistance(x, z, now));
            if (d < bestD) { bestD = d; best = f; }
        }
        return best;
    }

    private static void storms(ServerLevel level, WeatherManagerServer wm, WeatherState state, SeasonProfile s, long now) {
        // Every storm this pass is placed around one focus player.
        ServerPlayer focus = StormsApi.pickFocus(level);
        BlockPos at = focus.m_20183_();
        double cape = Climate.cape(level, state, at, now);
        double shear = Climate.shear(state, at.m_123341_(), at.m_123343_(), now);
        double temp = Climate.tempC(level, state, at, now);
        Front cold = nearestCold(state, at.m_123341_(), at.m_123343_(), now);
        // NaN when there is no cold front. Every test on dCold below also checks cold, so NaN
        // never reaches a comparison that counts. Positive distances are ahead of the front, not
        // yet reached.
        double dCold = cold == null ? Double.NaN : cold.signedDistance(at.m_123341_(), at.m_123343_(), now);

        // Tornado: ahead of the cold front, with enough CAPE and shear. The rate scales
        // with both.
        if (cold != null && dCold > 600 && dCold < 2600 && cape >= 1500 && shear >= 0.5) {
            // CAPE 2500 and shear 0.8 give the table rate unchanged. CAPE 5000 caps its factor at
            // 1.6 and shear 1.6 caps its factor at 1.5, so the rate is at most 2.4 times the
            // table's.
            double rate = s.tornadoesPerDay * Math.min(1.6, cape / 2500) * Math.min(1.5, shear / 0.8);
            if (chance(rate) && due(state, "tornado", StormConfig.TORNADO_GAP_DAYS.get(), now)) {
                double[] p = cold.nearestPoint(at.m_123341_(), at.m_123343_(), now);
                // On the front, shifted along it to either side.
                double lateral = (RANDOM.nextDouble() * 2 - 1) * StormConfig.LATERAL_SPREAD.get();
                // The offset runs along the front's line, perpendicular to its heading, up to the
                // configured lateral spread each way.
                Vec3 pos = new Vec3(p[0] - cold.dirZ() * lateral, 0, p[1] + cold.dirX() * lateral);
                if (spawnStorm(level, wm, state, focus, pos, cold.heading, "tornado"))
                    state.last.put("tornado", now);
            }
        }

        // A line storm or a blizzard: once per front, as it draws near the player.
        if (cold != null && !cold.lineStormsDone && dCold > 500 && dCold < 1400) {
            // The flag is set before the temperature and CAPE rolls, so a front that draws near
            // and spawns nothing is still spent for line storms.
            cold.lineStormsDone = true;
            state.m_77762_();
            if (temp < 2.0) {
                if (s.snowstormsPerDay > 0) blizzard(level, wm, state, focus, now);
            } else if (cape >= 700 && RANDOM.nextDouble() < s.squallChance) {
                // A derecho needs 2500 CAPE, a front of strength at least 1 and its own roll.
                boolean derecho = cape >= 2500 && cold.strength >= 1.0 && RANDOM.nextDouble() < s.derechoChance;
                line(level, wm, state, focus, cold, now, derecho);
            }
        }

        // Severe storm upwind of the player.
        double severe = s.severeStormsPerDay * Math.min(1.5, cape / 1500);
        if (chance(severe) && due(state, "severe", StormConfig.SEVERE_GAP_DAYS.get(), now)) {
            float h = heading(state, wm);
            if (spawnStorm(level, wm, state, focus, upwind(focus, h, StormConfig.SPAWN_DISTANCE.get()), h, "severe"))
                state.last.put("severe", now);
        }

        // Hurricane, or failing that roll, a tropical storm.
        if (chance(s.hurricanesPerDay) && due(state, "hurricane", StormConfig.HURRICANE_GAP_DAYS.get(), now)) {
            // A tropical storm is only tried when the hurricane roll or gap fails in the same
            // pass. It uses half the hurricane gap.
            if (tropical(level, wm, state, focus, "hurricane")) state.last.put("hurricane", now);
        } else if (chance(s.tropicalStormsPerDay)
                && due(state, "tropical_storm", StormConfig.HURRICANE_GAP_DAYS.get() / 2, now)
                && tropical(level, wm, state, focus, "tropical_storm")) {
            state.last.put("tropical_storm", now);
        }

        // Snowstorms only below 1 C, more likely behind a cold front.
        double snow = s.snowstormsPerDay * (cold != null && dCold < 0 ? 1.5 : 0.7) * (temp < 1 ? 1.0 : 0.0);
        if (chance(snow) && due(state, "snowstorm", StormConfig.SNOWSTORM_GAP_DAYS.get(), now)
                && spawnSnowstorm(level, wm, state, focus))
            state.last.put("snowstorm", now);
    }

    /** The heading of the first front, or the cloud wind angle when there are no fronts. */
    static float heading(WeatherState state, WeatherManagerServer wm) {
        // The first front in the list, not the nearest, sets the heading.
        return state.fronts.isEmpty() ? wm.getWindManager().getWindAngleForClouds() : state.fronts.get(0).heading;
    }

    static Vec3 along(float heading) {
        double r = Math.toRadians(heading);
        // Heading 0 points along +z and heading 90 along -x.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    static Vec3 upwind(ServerPlayer focus, float heading, double distance) {
        Vec3 dir = along(heading);
        // Perpendicular to the heading, used for the sideways scatter.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        double lateral = (RANDOM.nextDouble() * 2 - 1) * StormConfig.LATERAL_SPREAD.get();
        // The point is distance blocks back against the heading from the player, so storms move
        // toward the player, then shifted sideways by up to the lateral spread.
        return focus.m_20182_().m_82546_(dir.m_82490_(distance)).m_82549_(side.m_82490_(lateral));
    }

    /** A short line of storms along the front, near the player. */
    static void line(ServerLevel level, WeatherManagerServer wm, WeatherState state, ServerPlayer focus, Front front, long now, boolean derecho) {
        double[] mid = front.nearestPoint(focus.m_20185_(), focus.m_20189_(), now);
        double d = front.signedDistance(focus.m_20185_(), focus.m_20189_(), now);
        // Too far from the front: put the middle of the line the spawn distance behind the player along the heading.
        double max = StormConfig.SPAWN_DISTANCE.get();
        // Beyond the spawn distance, the middle of the line is moved to keep the line within reach
        // of the player.
        if (Math.abs(d) > max) mid = new double[] { focus.m_20185_() - front.dirX() * max, focus.m_20189_() - front.dirZ() * max };

        // Four storms 300 apart give offsets -450, -150, 150 and 450. A derecho's six storms 220
        // apart span -550 to 550.
        int n = derecho ? 6 : 4;
        double spacing = derecho ? 220 : 300;
        int made = 0;
        for (int i = 0; i < n; i++) {
            // Centred on mid along the front's line, perpendicular to its heading.
            double off = (i - (n - 1) / 2.0) * spacing;
            Vec3 p = new Vec3(mid[0] - front.dirZ() * off, 0, mid[1] + front.dirX() * off);
            if (spawnStorm(level, wm, state, focus, p, front.heading, derecho ? "derecho" : "squall")) made++;
        }
        if (derecho) {
            // Let weather2's high-wind event blow too.
            wm.getWindManager().stopLowWindEvent();
            wm.getWindManager().startHighWindEvent();
        }
        state.last.put(derecho ? "derecho" : "squall", now);
        AurenStorms.LOG.info("Auren weather: {} of {} storms on front {}",
            derecho ? "DERECHO" : "squall line", made, front.id);
    }

    /** A snowstorm on the cold front, a one-day cold snap behind it, and a warning to every player. */
    static void blizzard(ServerLevel level, WeatherManagerServer wm, WeatherState state, ServerPlayer focus, long now) {
        // The cold snap starts now at -6 C for one day, alongside the storm.
        spawnSnowstorm(level, wm, state, focus);
        startEvent(level, state, "cold_snap", -6.0, 1, now);
        state.last.put("blizzard", now);
        for (ServerPlayer p : level.m_6907_())
            p.m_5661_(Component.m_237115_("auren_storms.warn.blizzard")
                .m_130938_(s -> s.m_178520_(0xBFD9FF)), false);
        AurenStorms.LOG.info("Auren weather: BLIZZARD on the cold front near {}", focus.m_36316_().getName());
    }

    static boolean tropical(ServerLevel level, WeatherManagerServer wm, WeatherState state, ServerPlayer focus, String kind) {
        float h = heading(state, wm);
        // Walk further upwind until a warm sea is found.
        for (int attempt = 0; attempt < 12; attempt++) {
            // Each of the twelve tries is 60 blocks further out, up to 660 past the spawn
            // distance, with a fresh sideways roll each time.
            Vec3 p = upwind(focus, h, StormConfig.SPAWN_DISTANCE.get() + attempt * 60);
            if (isWarmSea(level, BlockPos.m_274446_(p))) {
                return spawnStorm(level, wm, state, focus, p, h, kind);
            }
        }
        AurenStorms.LOG.info("Auren weather: a {} was due but there is no warm open sea upwind of {}", kind, focus.m_36316_().getName());
        return false;
    }

    /**
     * Spawns one weather2 storm at this spot with the given maximum stage (kept between
     * thunder and stage 5), steers it and tracks it. Returns its id.
     */
    static long materialise(ServerLevel level, WeatherManagerServer wm, WeatherState state,
                            ServerPlayer near, Vec3 at, float heading, String kind, int peak) {
        StormObject storm = new StormObject(wm);
        // At weather2's first layer height, above the given x and z.
        storm.pos = new Vec3(at.f_82479_, StormObject.layers.get(0), at.f_82481_);
        storm.layer = 0;
        storm.initFirstTime();
        storm.spawnerUUID = near.m_20149_();
        storm.stormType = kind.equals("hurricane") ? StormObject.TYPE_WATER : StormObject.TYPE_LAND;
        wm.addStormObject(storm);
        storm.initRealStorm(null, null);
        // Kept within THUNDER to STAGE5 whatever peak is asked for.
        storm.levelStormIntensityMax = Math.max(StormObject.STATE_THUNDER,
                Math.min(peak, StormObject.STATE_STAGE5));
        steerOne(storm, heading);
        wm.syncStormNew(storm);
        state.tracked.put(storm.ID, kind);
        state.m_77762_();
        AurenStorms.LOG.info("Auren weather: a storm cell came to {} ({}, max stage {}, storm {})",
            near.m_36316_().getName(), kind, storm.levelStormIntensityMax, storm.ID);
        return storm.ID;
    }

    /** Spawns a weather2 storm of the given kind at this spot, steers it along the heading and tracks it. */
    static boolean spawnStorm(ServerLevel level, WeatherManagerServer wm, WeatherState state, ServerPlayer focus, Vec3 at, float heading, String kind) {
        // Hurricanes and tropical storms spawn as water storms and the rest as land storms; this
        // type is what steer uses to weaken cyclones over land.
        boolean water = kind.equals("hurricane") || kind.equals("tropical_storm");
        StormObject storm = new StormObject(wm);
        storm.pos = new Vec3(at.f_82479_, StormObject.layers.get(0), at.f_82481_);
        storm.layer = 0;
        storm.initFirstTime();
        storm.spawnerUUID = focus.m_20149_();
        storm.stormType = water ? StormObject.TYPE_WATER : StormObject.TYPE_LAND;
        wm.addStormObject(storm);
        storm.initRealStorm(null, null);
        // Severe storms get hail or high wind at even odds. Squalls get hail one time in three.
        // Tornadoes and hurricanes keep what initRealStorm rolled, raised to the minimums below.
        switch (kind) {
            case "severe" -> storm.levelStormIntensityMax = RANDOM.nextBoolean() ? StormObject.STATE_HAIL : StormObject.STATE_HIGHWIND;
            case "squall" -> storm.levelStormIntensityMax = RANDOM.nextInt(3) == 0 ? StormObject.STATE_HAIL : StormObject.STATE_HIGHWIND;
            case "derecho" -> storm.levelStormIntensityMax = StormObject.STATE_HIGHWIND;
            case "tropical_storm" -> storm.levelStormIntensityMax = StormObject.STATE_FORMING;
            default -> {
                // Tornadoes and hurricanes reach at least the forming stage; hurricanes at least stage 1.
                if (storm.levelStormIntensityMax < StormObject.STATE_FORMING) {
                    storm.levelStormIntensityMax = StormObject.STATE_FORMING;
                }
                if (kind.equals("hurricane") && storm.levelStormIntensityMax < StormObject.STATE_STAGE1) {
                    storm.levelStormIntensityMax = StormObject.STATE_STAGE1;
                }
            }
        }
        // The heading is set before the sync, so clients first see the storm already steered.
        steerOne(storm, heading);
        wm.syncStormNew(storm);
        // Tracking by id is what lets steer keep it on course and status list it.
        state.tracked.put(storm.ID, kind);
        state.m_77762_();
        AurenStorms.LOG.info("Auren weather: {} {} (max stage {}) at {}, {} heading {}; {} blocks from {}", kind, storm.ID, storm.levelStormIntensityMax,
            Math.round(at.f_82479_), Math.round(at.f_82481_), Math.round(heading),
            Math.round(Math.hypot(at.f_82479_ - focus.m_20185_(), at.f_82481_ - focus.m_20189_())), focus.m_36316_().getName());
        return true;
    }

    static boolean spawnSnowstorm(ServerLevel level, WeatherManagerServer wm, WeatherState state, ServerPlayer focus) {
        float h = heading(state, wm);
        // Placed 96 to 191 blocks back against the heading from the player, so it blows in over
        // them.
        Vec3 at = focus.m_20182_().m_82546_(along(h).m_82490_(96 + RANDOM.nextInt(96)));
        wm.spawnParticleStorm(BlockPos.m_274446_(at), WeatherObjectParticleStorm.StormType.SNOWSTORM);
        wm.getWindManager().stopLowWindEvent();
        wm.getWindManager().startHighWindEvent();
        state.m_77762_();
        AurenStorms.LOG.info("Auren weather: snowstorm blowing in on {}", focus.m_36316_().getName());
        return true;
    }

    /** An ocean biome over ground of at least 12.5 C. */
    static boolean isWarmSea(ServerLevel level, BlockPos pos) {
        // Both tests must hold: an ocean biome and ground of 12.5 C or more at that spot.
        return level.m_204166_(pos).m_203656_(BiomeTags.f_207603_)
            && Climate.groundC(level, pos) >= 12.5;
    }

    // ---------------------------------------------------------------- steering

    private static final Map<Long, Integer> overLand = new HashMap<>(); // storm ID -> seconds over land

    private static void steer(ServerLevel level, WeatherManagerServer wm, WeatherState state) {
        List<Long> alive = new ArrayList<>();
        // Iterates a copy, since Plans.finished may change the manager's storm list.
        for (var wo : new ArrayList<>(wm.getStormObjects())) {
            // Storms weather2 spawned on its own are left alone.
            if (!(wo instanceof StormObject storm) || !state.tracked.containsKey(storm.ID)) continue;
            alive.add(storm.ID);

            // A storm with a plan follows it until Plans reports it done.
            Long plan = state.planStorms.get(storm.ID);
            if (plan != null) {
                // A NaN heading from Plans means the plan is over. The storm is then told it has
                // peaked, so it winds down, and the plan link is dropped.
                double h = Plans.pursuit(plan, storm.pos.f_82479_, storm.pos.f_82481_);
                if (Double.isNaN(h)) {
                    storm.hasStormPeaked = true;
                    state.planStorms.remove(storm.ID);
                    state.m_77762_();
                    Plans.finished(plan, storm.ID);
                } else steerOne(storm, (float) h);
            } else {
                // Keep the heading it was given.
                storm.angleIsOverridden = true;
                // Reasserted each second, so weather2 does not turn the storm back to its own
                // angle.
                storm.tempAngleFormingTornado = storm.angleMovementTornadoOverride;
            }

            // Only unplanned cyclones weaken over land.
            if (storm.stormType == StormObject.TYPE_WATER && plan == null) weakenOverLand(level, storm);
        }
        // Forget storms that are gone.
        if (state.tracked.keySet().retainAll(alive)) state.m_77762_();
        if (state.planStorms.keySet().retainAll(alive)) state.m_77762_();
        overLand.keySet().retainAll(alive);
    }

    /** Override both the movement angle and the forming-tornado angle. */
    private static void steerOne(StormObject storm, float heading) {
        storm.angleIsOverridden = true;
        storm.angleMovementTornadoOverride = heading;
        storm.tempAngleFormingTornado = heading;
    }

    /** A cyclone that has been over land for a minute starts weakening. */
    private static void weakenOverLand(ServerLevel level, StormObject storm) {
        // Biome is read at height 64 under the storm.
        BlockPos under = BlockPos.m_274561_(storm.pos.f_82479_, 64, storm.pos.f_82481_);
        // Over an unloaded spot the counter is left as it is.
        if (!level.m_46805_(under)) return;
        boolean land = !level.m_204166_(under).m_203656_(BiomeTags.f_207603_);
        // Counted once per call, so seconds over land. Any pass over the ocean resets the count to
        // zero.
        int seconds = land ? overLand.merge(storm.ID, 1, Integer::sum) : 0;
        if (!land) overLand.put(storm.ID, 0);
        // After sixty counts over land the storm is marked peaked, once, and weather2 then winds
        // it down.
        if (seconds >= 60 && !storm.hasStormPeaked) {
            storm.hasStormPeaked = true;
            AurenStorms.LOG.info("Auren weather: cyclone {} came ashore and is weakening", storm.ID);
        }
    }

    // ---------------------------------------------------------------- status

    static String status(ServerLevel level, @Nullable ServerPlayer who) {
        WeatherState state = WeatherState.get(level);
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        long now = level.m_46467_();
        StringBuilder sb = new StringBuilder();

        // Rates are the current sub-season's, winter weight included.
        SeasonProfile s = profile(level);
        sb.append(String.format("%s: tornadoes %.2f/day, hurricanes %.2f/day, tropical %.2f/day, severe %.2f/day, snowstorms %.2f/day%n",
            Seasons.subSeason(level), s.tornadoesPerDay, s.hurricanesPerDay, s.tropicalStormsPerDay, s.severeStormsPerDay, s.snowstormsPerDay));
        // Distances and the local readings are taken at the player asking, or at the players'
        // centre when run from the console.
        BlockPos at = who != null ? who.m_20183_() : centre(level);
        for (Front f : state.fronts) {
            sb.append(String.format("Front %d: %s, strength %.2f, heading %d, %d blocks %s you%n",
                f.id, f.type.name().toLowerCase(), f.strength, Math.round(f.heading),
                Math.round(Math.abs(f.signedDistance(at.m_123341_(), at.m_123343_(), now))),
                f.signedDistance(at.m_123341_(), at.m_123343_(), now) >= 0 ? "from reaching" : "past"));
        }
        if (state.fronts.isEmpty()) sb.append("No fronts on the map\n");
        // The earliest planned front still in the future, in minutes at 1200 ticks a minute.
        state.planned.stream().filter(f1 -> f1.born > now).mapToLong(f1 -> f1.born).min()
            .ifPresent(b -> sb.append(String.format("Next system in %.0f min%n", (b - now) / 1200.0)));
        for (WeatherState.AirEvent e : state.events) {
            if (e.start > now) continue;
            sb.append(String.format("%s: %+.1f C now, %.1f more days%n",
                e.kind, e.now(now), Math.max(0, e.end - now) / (double) DAY));
        }

        // The air where we stand, with the pressure trend over the last half day.
        List<Pressure.Centre> pcs = Pressure.centres(state, now);
        double hpa = Pressure.at(pcs, at.m_123341_(), at.m_123343_());
        // The trend compares pressure now with 12000 ticks earlier at the same spot, using the
        // same fronts and highs placed back in time.
        double before = Pressure.at(Pressure.centres(state.fronts, state.highs, now - 12000),
            at.m_123341_(), at.m_123343_());
        sb.append(String.format("Here: %.1f C (ground %.1f), humidity %.2f, CAPE %.0f J/kg, shear %.2f, pressure %.0f hPa (%s)%n",
            Climate.tempC(level, state, at, now), Climate.groundC(level, at),
            Climate.humidity(level, at), Climate.cape(level, state, at, now),
            Climate.shear(state, at.m_123341_(), at.m_123343_(), now), hpa, Pressure.trend(hpa - before)));
        for (Pressure.Centre c : pcs) {
            // Centres weaker than 3 hPa either way are not listed.
            if (Math.abs(c.hPa()) < 3) continue;
            sb.append(String.format("%s %d: %.0f hPa at %d, %d%n",
                c.hPa() > 0 ? "High" : "Low", c.id(),
                Pressure.at(pcs, c.x(), c.z()), Math.round(c.x()), Math.round(c.z())));
        }
        // Cell counts come from Cells' shared lists; a cell counts as a real storm once its storm
        // id is zero or more.
        long sc = Cells.cells.stream().filter(c -> c.type.equals("supercell")).count();
        sb.append(String.format("Cells: %d over the island (%d supercells, %d real storms now); fronts colliding at %d points%n",
            Cells.cells.size(), sc, Cells.cells.stream().filter(c -> c.stormId >= 0).count(), Cells.collisions.size()));

        int ours = 0;
        // Without a weather2 manager only the count line is added, showing zero storms.
        if (wm != null) for (var wo : wm.getStormObjects()) {
            if (!(wo instanceof StormObject so) || !state.tracked.containsKey(so.ID)) continue;
            ours++;
            sb.append(String.format("  storm %d: %s %s stage %d/%d at %d, %d heading %d%n",
                so.ID, state.tracked.get(so.ID), so.stormType == StormObject.TYPE_WATER ? "cyclone" : "land",
                so.levelCurIntensityStage, so.levelStormIntensityMax,
                Math.round(so.pos.f_82479_), Math.round(so.pos.f_82481_), Math.round(so.angleMovementTornadoOverride)));
        }
        sb.append(ours).append(" storm(s) of ours in the sky");
        return sb.toString();
    }
}
