/*
 * Answers one player's radar request by filling a RadarPacket whose contents grow with the radar
 * tier. After a 30-tick per-player rate check, it lays a square grid snapped to the cell size
 * around the radar centre, taking land flags from a long-lived cache and, from tier 3, CAPE and
 * temperature from a cache refreshed after 200 ticks. It then adds front polylines, storm and
 * synthetic cell echoes, wind, the tier 4 outlook and, from tier 3, events, local readings and
 * pressure marks. The static caches are shared by all players.
 */
package xyz.fennerix.storms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

import xyz.fennerix.storms.net.RadarPacket;
import xyz.fennerix.storms.radar.RadarAccess;

/**
 * Builds the radar snapshot a player asks for: a grid of cells around the radar's
 * centre with land/water and, from tier 3, CAPE and temperature; fronts, storm
 * echoes, wind, outlook, air events and pressure marks depending on the tier.
 * Requests are rate-limited per player.
 */
public final class Radar {
    private Radar() {}
    /** Grid edge in cells below tier 4. */
    static final int CELLS = 26;

    /** Per-spot land/water flag (0 = ocean, 1 = land). */
    private static final Map<Long, Byte> landCache = new HashMap<>();
    /** Per-player time of the last answered request. */
    private static final Map<UUID, Long> lastAsked = new HashMap<>();
    /** Per-spot climate cache: {stamp, cape, tempC}, recomputed after 200 ticks. */
    private static final Map<Long, long[]> cellCache = new HashMap<>();
    /** Dimension the spot caches currently hold values for. */
    private static Object cacheDim;

    public static RadarPacket build(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        // Requests within 30 ticks of the last answered one get an empty packet.
        Long last = lastAsked.get(player.m_20148_());
        RadarPacket p = new RadarPacket();
        p.gameTime = now;
        if (last != null && now - last < 30) return p;
        // The window is stamped before the radar check, so a player without a radar is also held
        // to one answer per 30 ticks.
        lastAsked.put(player.m_20148_(), now);

        RadarAccess.View view = RadarAccess.view(player);
        if (view == null) {
            p.tier = 0; // no radar available
            return p;
        }
        int tier = view.tier();
        /** Tier 4 gets a finer grid. */
        int cells = tier >= 4 ? 42 : CELLS;
        /** Cell size: a multiple of 16, at least 16, so that the grid spans about twice the range. */
        int cell = Math.max(16, (int)Math.ceil(view.range() * 2 / (cells - 2.0) / 16) * 16);
        /** Radar centre as given by the view. */
        double ox = view.x(), oz = view.z();
        // Example with range 500: tier 3 gives 1000/24/16 ≈ 2.6, rounded up to 48-block cells on a
        // 26-cell edge; tier 4 gives 1000/40/16 ≈ 1.56, so 32-block cells on a 42-cell edge.
        p.tier = tier;
        p.range = view.range();
        p.centreX = ox; p.centreZ = oz;

        WeatherState state = WeatherState.get(level);
        /** Weather2's manager for this dimension. */
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());

        /** Snap the grid to multiples of the cell size so cached spots keep their positions. */
        int cx = Mth.m_14107_(ox / cell) * cell, cz = Mth.m_14107_(oz / cell) * cell;
        p.cx = cx; p.cz = cz; p.cellSize = cell; p.cells = cells;
        // All three arrays hold CELLS² bytes; cape and temp stay zero below tier 3.
        p.cape = new byte[cells * cells];
        p.temp = new byte[cells * cells];
        p.land = new byte[cells * cells];
        if (!level.m_46472_().equals(cacheDim)) {
            cellCache.clear();
            landCache.clear();
            cacheDim = level.m_46472_();
        }
        /** Keep the caches bounded by clearing them once they grow too large. */
        if (cellCache.size() > 20000) cellCache.clear();
        if (landCache.size() > 200000) landCache.clear();
        /** Cells are stored row by row: index [j*cells+i], i along x and j along z. */
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                /** Sample at the centre of the cell. */
                int x = cx + (i - cells / 2) * cell + cell / 2, z = cz + (j - cells / 2) * cell + cell / 2;
                // x fills the upper 32 bits and z the lower; the mask stops a negative z from
                // sign-extending over x. Example with cells 26 and cell 48: i = 0 samples cx − 600
                // and i = 25 samples cx + 600.
                long key = ((long) x << 32) ^ (z & 0xffffffffL);
                BlockPos at = new BlockPos(x, 64, z);
                // Land flags are computed once per spot and kept until the size limit clears the
                // whole cache.
                p.land[j * cells + i] = landCache.computeIfAbsent(key,
                        k -> (byte)(level.m_204166_(at)
                                .m_203656_(BiomeTags.f_207603_) ? 0 : 1));
                if (tier >= 3) {
                    long[] c = cellCache.get(key);
                    if (c == null || now - c[0] > 200) {
                        c = new long[]{ now, Math.round(Climate.cape(level, state, at, now)),
                                        Math.round(Climate.tempC(level, state, at, now)) };
                        cellCache.put(key, c);
                    }
                    // CAPE in steps of 20, temperature offset by 40 °C, both clamped to 0..255.
                    p.cape[j * cells + i] = (byte)(int) Mth.m_14036_(c[1] / 20, 0, 255);
                    p.temp[j * cells + i] = (byte)(int) Mth.m_14036_(c[2] + 40, 0, 255);
                }
            }
        }

        // From tier 3: each front's nearest point, the signed distance to it, and a polyline
        // sampled along the front across the grid's reach on both sides.
        for (Front f : tier >= 3 ? state.fronts : List.<Front>of()) {
            // Nearest point and signed distance are taken relative to the radar centre, not the
            // player.
            double[] n = f.nearestPoint(ox, oz, now);
            double s0 = f.lateral(ox, oz);
            // The polyline covers one full grid width on each side of s0, the lateral value of the
            // radar centre. Example: cells 26 and cell 48 give reach 1248, step 100 and 25 points
            // from s0 − 1248 to s0 + 1152.
            double reach = cells * (double) cell; int step = Math.max(100, cell);
            int pts = (int)(2 * reach / step) + 1;
            float[] xs = new float[pts], zs = new float[pts];
            for (int k = 0; k < pts; k++) {
                double[] q = f.pointAt(s0 - reach + k * (double) step, now);
                xs[k] = (float) q[0]; zs[k] = (float) q[1];
            }
            p.fronts.add(new RadarPacket.FrontMark(f.id, f.type.name().toLowerCase(),
                    n[0], n[1], f.heading, (float) f.strength,
                    (int) Math.round(f.signedDistance(ox, oz, now)), xs, zs));
        }

        // Storms within 1.2 times the range.
        double range = view.range() * 1.2;
        if (wm != null) {
            for (WeatherObject wo : wm.getStormObjects()) {
                if (Math.hypot(wo.pos.f_82479_ - ox, wo.pos.f_82481_ - oz) > range) continue;
                if (wo instanceof StormObject s) {
                    // Cloudless storms are only shown when they are tracked.
                    if (s.isCloudlessStorm() && !state.tracked.containsKey(s.ID)) continue;
                    // The tracked map, keyed by storm ID, supplies the kind when present;
                    // otherwise real storms show as storm and the rest as cloud.
                    String kind = state.tracked.getOrDefault(s.ID, s.isRealStorm() ? "storm" : "cloud");
                    p.echoes.add(new RadarPacket.Echo(s.ID, kind, (int) s.pos.f_82479_, (int) s.pos.f_82481_,
                            s.levelCurIntensityStage, s.levelStormIntensityMax,
                            // The heading is only sent from tier 2.
                            tier < 2 ? 0f : (s.angleIsOverridden ? s.angleMovementTornadoOverride : wm.getWindManager().getWindAngleForClouds()),
                            s.stormType == StormObject.TYPE_WATER,
                            s.isPrecipitating(), Math.max(32, s.getSize())));
                } else if (wo instanceof WeatherObjectParticleStorm ps) {
                    /** Particle storms are sent as their own marks. */
                    p.particles.add(new RadarPacket.Particle(ps.getType().name().toLowerCase(),
                            (int) ps.pos.f_82479_, (int) ps.pos.f_82481_, Math.max(64, ps.getSize())));
                }
            }
            // Precipitating synthetic cells the storm manager doesn't know about are sent
            // as echoes with negative ids.
            for (var c : Cells.visible()) {
                // Synthetic cells are read only when a storm manager exists, because this loop
                // sits inside the wm check.
                if (!c.precipitates()) continue;
                double[] q = c.pos(now);
                if (Math.hypot(q[0] - ox, q[1] - oz) > range) continue;
                int st = c.stage(now);
                // A supercell shows as tornado, other convective cells as severe, the rest as
                // storm; they are always flagged precipitating and never water.
                String kind = c.type.equals("supercell") ? "tornado" : c.convective() ? "severe" : "storm";
                p.echoes.add(new RadarPacket.Echo(-c.id, kind, (int) q[0], (int) q[1],
                        st, c.peak, tier < 2 ? 0f : c.heading, false, true, c.size));
            }
            // Wind needs both tier 2 and a storm manager; otherwise windAngle and windSpeed are
            // not set here.
            if (tier >= 2) {
                p.windAngle = wm.getWindManager().getWindAngleForClouds();
                p.windSpeed = wm.getWindManager().getWindSpeedForClouds();
            }
        }

        p.season = Seasons.subSeason(level);

        // Tier 4: the outlook for what is coming within the next 24000 ticks.
        if (tier >= 4) {
            var coming = Outlook.coming(level, ox, oz, 24000);
            if (coming.severity() > 0) {
                p.coming = coming.what();
                // The long tick count is bounded by Integer.MAX_VALUE before narrowing, so a large
                // inTicks cannot wrap on the cast.
                p.comingTicks = (int) Math.min(Integer.MAX_VALUE, coming.inTicks());
                p.comingSeverity = (float) coming.severity();
            }
        }
        // Events, local readings and pressure are added only from tier 3.
        if (tier < 3) return p;

        // Air events with their current value and the days they still run.
        for (var e : state.events)
            p.events.add(new RadarPacket.Event(e.kind, (float) e.now(now),
                    (float)(Math.max(0, e.end - now) / 24000.0)));

        // Readings at the player's own position.
        BlockPos at = player.m_20183_();
        p.hereC = (float) Climate.tempC(level, state, at, now);
        p.hereCape = (float) Climate.cape(level, state, at, now);
        p.hereShear = (float) Climate.shear(state, at.m_123341_(), at.m_123343_(), now);
        p.hereHumidity = (float) Climate.humidity(level, at);
        // The pressure field, plus a tropical low for every cyclone echo that deepens
        // with its stage above 3.
        List<Pressure.Centre> field = new ArrayList<>(Pressure.centres(state, now));
        // The field was copied because Pressure returns its shared cache. Example: a cyclone echo
        // at stage 5 gives cat 2 and a −34 hPa centre; stages 0 to 3 all give −12.
        for (RadarPacket.Echo e : p.echoes) {
            if (!e.cyclone()) continue;
            int cat = Math.max(0, e.stage() - 3);
            field.add(new Pressure.Centre((int) e.id(), "tropical", e.x(), e.z(),
                    0, 0, -(12 + 11 * cat),
                    Echo.size(e.size(), true) * 0.45, 0));
        }
        // Marks for centres of at least 3 hPa within 1.5 times the storm range.
        for (Pressure.Centre m : field)
            if (!(Math.abs(m.hPa()) < 3) && !(Math.hypot(m.x() - ox, m.z() - oz) > range * 1.5))
                p.pressure.add(new RadarPacket.PressureMark(
                        // Positive centres are labelled "high"; the others keep their kind.
                        m.hPa() > 0 ? "high" : m.kind(), m.x(), m.z(), (int) Math.round(Pressure.at(field, m.x(), m.z()))));
        // Marks and hereHPa carry the whole field's pressure, soft caps and tropical lows
        // included, so a lone 20 hPa high reads 1033. The trend leaves tropical lows out; its
        // current value comes from the cache, while the past value calls the uncached overload, so
        // the cache stays at now. Past centres are rebuilt from today's front and high lists, so
        // anything removed since then is absent and highs born later are skipped.
        p.hereHPa = (float) Pressure.at(field, at.m_123341_(), at.m_123343_());
        // Trend: change over the last 12000 ticks, without the cyclone lows.
        p.hereTrend = (float)(Pressure.at(Pressure.centres(state, now),
                at.m_123341_(), at.m_123343_())
                - Pressure.at(Pressure.centres(state.fronts, state.highs, now - 12000L),
                        at.m_123341_(), at.m_123343_()));
        return p;
    }
}
