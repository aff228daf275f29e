/*
 * Every tick, groups online players by their non-empty House and fetches each House's radar views.
 * For each live storm with a reportable type, it picks the nearest radar in that House whose range
 * covers the storm. It then builds one line giving distance, bearing and motion, and sends it to
 * each House member who has not been alerted about that storm within the cooldown. lastAlert is
 * the only state kept between ticks.
 */
package xyz.fennerix.storms;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

import xyz.fennerix.storms.radar.RadarAccess;
import xyz.fennerix.storms.radar.RadarData;

/**
 * Chat alerts for online players whose House has a radar that sees a storm, naming the
 * storm, its distance and bearing from the closest radar, and its movement. Each player
 * hears about a given storm at most once per cooldown.
 */
final class HouseWarnings {

    private record Alert(UUID player, long storm) {}
    /**
     * The cooldown is measured in wall-clock nanoseconds from System.nanoTime, not in game ticks.
     */
    private static final long COOLDOWN = Duration.ofMinutes(2).toNanos();

    private final Map<Alert, Long> lastAlert = new HashMap<>();

    void tick(ServerLevel level, WeatherManagerServer wm, WeatherState state) {
        long now = System.nanoTime();
        // Expired entries are purged first, so those player-storm pairs can be alerted again. This
        // also stops the map from keeping storms that are gone.
        lastAlert.values().removeIf(t -> now - t >= COOLDOWN);

        Map<String, List<ServerPlayer>> houses = new HashMap<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            String house = RadarAccess.houseOf(p);
            if (!house.isEmpty()) houses.computeIfAbsent(house, k -> new ArrayList<>()).add(p);
        }
        if (houses.isEmpty()) return;
        Map<String, List<RadarAccess.View>> views = RadarData.get(level).houseViews(houses.keySet());
        if (views.isEmpty()) return;

        for (WeatherObject wo : wm.getStormObjects()) {
            if (wo.isDead) continue;
            String type = stormType(wo, state);
            if (type == null) continue;
            // A storm with no motion vector is treated as stationary.
            RadarTrack track = new RadarTrack(wo.pos.f_82479_, wo.pos.f_82481_,
                wo.motion == null ? 0 : wo.motion.f_82479_,
                wo.motion == null ? 0 : wo.motion.f_82481_);
            views.forEach((house, vs) -> {
                RadarAccess.View best = null;
                double bestDist = Double.POSITIVE_INFINITY;
                for (RadarAccess.View v : vs) {
                    if (!track.within(v.x(), v.z(), v.range())) continue;
                    double d = Math.hypot(track.x() - v.x(), track.z() - v.z());
                    if (d < bestDist) { best = v; bestDist = d; }
                }
                // This return leaves only the lambda, so only this House is skipped, not the
                // storm.
                if (best == null) return;
                // Within half a block the storm counts as directly over the radar. Otherwise the
                // bearing is taken from the chosen radar to the storm.
                String where = bestDist < 0.5 ? "over your House radar"
                    : Math.round(bestDist) + " blocks " + compass(track.x() - best.x(), track.z() - best.z())
                        + " of your House radar";
                String motion = track.vx() == 0 && track.vz() == 0 ? "Holding still"
                    : "Moving " + compass(track.vx(), track.vz());
                Component line = Component.m_237113_(type + " " + where + ". " + motion + ".");
                for (ServerPlayer p : houses.get(house)) {
                    Alert a = new Alert(p.m_20148_(), wo.ID);
                    // putIfAbsent both checks and records: an existing entry means the player
                    // already heard about this storm within the cooldown.
                    if (lastAlert.putIfAbsent(a, now) != null) continue;
                    p.m_213846_(line);
                    p.m_5661_(line, /*actionBar*/ true);
                    p.m_6330_(SoundEvents.f_11699_, SoundSource.WEATHER, 1f, 0.8f);
                }
            });
        }
    }

    /**
     * Returns null when the storm is not worth an alert. Checks run in priority order: particle
     * storms, fire tornadoes, storms at forming stage or later, then the tracked kind, then the
     * intensity stage.
     */
    private static String stormType(WeatherObject wo, WeatherState state) {
        if (wo instanceof WeatherObjectParticleStorm ps) {
            return ps.getType() == WeatherObjectParticleStorm.StormType.SNOWSTORM
                ? "Snowstorm" : "Sandstorm";
        }
        if (!(wo instanceof StormObject c)) return null;
        if (c.isFirenado) return "Fire tornado";
        if (c.levelCurIntensityStage >= StormObject.STATE_FORMING)
            return c.stormType == StormObject.TYPE_WATER ? "Cyclone" : "Tornado";
        String kind = state.tracked.getOrDefault(c.ID, "");
        return switch (kind) {
            case "tornado" -> "Rotating thunderstorm";
            case "hurricane" -> "Hurricane";
            case "tropical_storm" -> "Tropical storm";
            case "squall" -> "Squall line";
            case "derecho" -> "Derecho";
            case "blizzard" -> "Blizzard";
            default -> c.levelCurIntensityStage == StormObject.STATE_HAIL ? "Hailstorm"
                : c.levelCurIntensityStage == StormObject.STATE_HIGHWIND ? "High winds"
                : c.levelCurIntensityStage >= StormObject.STATE_THUNDER ? "Thunderstorm" : null;
        };
    }

    /** Compass direction of (dx, dz), in the same convention as Warnings. */
    private static String compass(double dx, double dz) {
        // atan2(dx, −dz) puts 0° at −z and 90° at +x. For example, (0, −10) gives 0° and (10, 0)
        // gives 90°.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        return Warnings.compass(deg);
    }
}
