/*
 * Turns tracked storms and fronts into per-player messages each time tick runs. For each player,
 * every tracked StormObject goes through storm, which projects the player's offset onto the storm
 * heading. That gives the distance ahead, the miss distance and an ETA, from which storm picks at
 * most one warning class for issue. Two static maps hold state across calls and levels: the said
 * cooldowns that tick prunes, and each player's last distance to every front.
 */
package xyz.fennerix.storms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Personal storm warnings (hurricane, tornado emergency, tornado, severe)
 * shown as a title and a chat line, and front-passage announcements.
 */
final class Warnings {

    private Warnings() {}

    // Notifications already sent, keyed by player/storm/kind -> tick time.
    private static final Map<String, Long> said = new HashMap<>();

    // Last signed distance to each front per player, so a passage fires once.
    private static final Map<UUID, Map<Integer, Double>> frontSide = new HashMap<>();

    static void tick(ServerLevel level, WeatherManagerServer wm, WeatherState state, long now) {
        // Entries older than 6000 ticks are dropped. That is longer than the 1800-tick cooldown in
        // issue, so pruning never lets a warning repeat early.
        said.entrySet().removeIf(e -> now - e.getValue() > 6000L);
        for (ServerPlayer p : level.m_6907_()) {
            for (WeatherObject wo : wm.getStormObjects()) {
                if (!(wo instanceof StormObject s)) continue;
                if (!state.tracked.containsKey(s.ID)) continue; // only tracked storms are warned about
                storm(p, s, state.tracked.get(s.ID), now);
            }
            fronts(p, state, now);
        }
    }

    private static void storm(ServerPlayer p, StormObject s, String kind, long now) {
        double dx = p.m_20185_() - s.pos.f_82479_;
        double dz = p.m_20189_() - s.pos.f_82481_;
        double dist = Math.hypot(dx, dz);
        double r = Math.toRadians(s.angleMovementTornadoOverride);
        double hx = -Math.sin(r), hz = Math.cos(r); // storm heading unit vector
        // Example: heading angle 0 gives the vector (0, 1). A player at dx 0, dz 900 is then 900
        // ahead with miss 0, so eta is 300 s.
        double along = dx * hx + dz * hz;           // how far ahead of the storm we are
        double miss = Math.abs(dx * hz - dz * hx);  // closest-approach distance if it holds course
        double eta = along / 3.0;                   // seconds, assuming about 3 blocks a second
        // Bearing from the player towards the storm. A storm due west (dx 100, dz 0) gives
        // atan2(-100, 0) = -90, which compass normalises to 270, west.
        String bearing = compass(Math.toDegrees(Math.atan2(-dx, dz)));
        boolean cyclone = s.stormType == StormObject.TYPE_WATER;
        boolean funnel = s.levelCurIntensityStage >= StormObject.STATE_FORMING;

        // Water-type storms that reached STATE_FORMING only ever get the hurricane or tropical
        // warning and never fall through to the tornado or severe checks.
        if (cyclone && s.levelStormIntensityMax >= StormObject.STATE_FORMING) {
            // Organised cyclone heading towards the player.
            if (dist < 1500 && along > 0) {
                issue(p, s.ID, "hurricane", now, 0xC060FF,
                        Component.m_237115_("auren_storms.warn.hurricane.title"),
                        Component.m_237110_(kind.equals("tropical_storm")
                                ? "auren_storms.warn.tropical" : "auren_storms.warn.hurricane",
                                bearing, Math.round(dist)));
            }
            return;
        }
        if (s.levelStormIntensityMax >= StormObject.STATE_FORMING) {
            // An emergency needs a funnel, a miss under 200 blocks and under 180 s to go. It still
            // fires up to 100 blocks after the storm has passed the player, and the minute count
            // is clamped so a negative eta shows 0.
            if (funnel && along > -100 && miss < 200 && eta < 180) {
                issue(p, s.ID, "emergency", now, 0xFF3030,
                        Component.m_237115_("auren_storms.warn.emergency.title"),
                        Component.m_237110_("auren_storms.warn.emergency",
                                bearing, Math.max(0, Math.round(eta / 60))));
            } else if (along > 0 && miss < 400 && eta < 360) {
                issue(p, s.ID, "tornado", now, 0xFF7030,
                        Component.m_237115_("auren_storms.warn.tornado.title"),
                        Component.m_237110_(funnel
                                ? "auren_storms.warn.tornado.ground"
                                : "auren_storms.warn.tornado",
                                bearing, Math.round(eta / 60)));
            }
            return;
        }
        // Reached only by storms whose peak stage stayed below STATE_FORMING, and only when they
        // reached at least STATE_HIGHWIND.
        if (along > 0 && miss < 300 && eta < 240 && s.levelStormIntensityMax >= StormObject.STATE_HIGHWIND) {
            issue(p, s.ID, "severe", now, 0xFFD040,
                    Component.m_237115_("auren_storms.warn.severe.title"),
                    Component.m_237110_(kind.equals("derecho")
                            ? "auren_storms.warn.derecho" : "auren_storms.warn.severe",
                            bearing, Math.round(eta / 60)));
        }
    }

    private static void issue(ServerPlayer p, long storm, String what, long now,
                              int colour, Component title, Component line) {
        String key = p.m_20148_() + "/" + storm + "/" + what;
        Long last = said.get(key);
        // The same warning is repeated at most once every 1800 ticks.
        if (last != null && now - last < 1800L) return;
        said.put(key, now);
        // Full-screen title, with the detail underneath.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title.m_6881_()
                .m_130938_(s -> s.m_178520_(colour))));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(line));
        // And a chat copy of the warning.
        p.m_213846_(Component.m_237113_("\u26a0 ").m_7220_(title)
                .m_130946_(" \u2014 ").m_7220_(line)
                .m_130938_(s -> s.m_178520_(colour)));
        if (what.equals("emergency")) {
            p.m_6330_(SoundEvents.f_11699_, SoundSource.WEATHER, 1.0f, 0.6f);
        }
    }

    private static void fronts(ServerPlayer p, WeatherState state, long now) {
        Map<Integer, Double> sides = frontSide.computeIfAbsent(
                p.m_20148_(), k -> new HashMap<>());
        for (Front f : state.fronts) {
            double d = f.signedDistance(p.m_20185_(), p.m_20189_(), now);
            Double before = sides.put(f.id, d);
            // Only a change from positive to zero or below counts. The first reading for a front
            // only seeds the map, and crossing back the other way sends nothing.
            if (before != null && before > 0 && d <= 0) {
                // The front has just passed the player.
                p.m_213846_(Component.m_237115_(
                        "auren_storms.front." + f.type.name().toLowerCase())
                        .m_130938_(s -> s.m_178520_(0x9FC3E6)));
            }
        }
        // Forgets fronts no longer in state.fronts, so a reused id starts again with no previous
        // side.
        sides.keySet().removeIf(id -> state.fronts.stream().noneMatch(f -> f.id == id));
    }

    /** Names the compass point of a bearing in degrees, 0 being north. */
    static String compass(double bearing) {
        String[] names = {"north", "north-east", "east", "south-east",
                "south", "south-west", "west", "north-west"};
        // Normalise to [0, 360) first: Java's % keeps the sign of the dividend.
        double b = ((bearing % 360) + 360) % 360;
        // Each name covers 45 degrees centred on its bearing. 330 gives 7.33, rounded to 7,
        // north-west; 350 rounds to 8, which % 8 wraps to north.
        return names[(int) Math.round(b / 45.0) % 8];
    }
}
