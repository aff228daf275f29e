/*
 * Exposes the storm system to other code through static calls. A weight function, replaced through
 * setFocusWeight, is read by pickFocus on every roll, so a new function applies from the next
 * roll. aim checks the storm kind and finds the nearest non-spectator player in range. It then
 * hands placement to WeatherEngine.spawnStorm. fog and worstStageNear only read: the first from
 * the fog model, the second from the level's live storm list.
 */
package xyz.fennerix.storms;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

import xyz.fennerix.storms.weder.Fog;

/**
 * The public boundary of the storm system for other mods: focus weighting,
 * aiming a storm at a position, fog lookups and the strongest storm stage
 * near a point.
 *
 * <p><b>Example (weighting the focus off a player's storm risk):</b>
 * <pre>{@code
 * StormsApi.setFocusWeight(player -> {
 *     double risk = StormsApi.worstStageNear(player.level(),
 *             player.getX(), player.getZ(), 300);
 *     return 1.0 + risk * 0.5;
 * });
 * }</pre>
 */
public final class StormsApi {

    private StormsApi() {}

    // Default: every online player weighs the same.
    private static ToDoubleFunction<ServerPlayer> focusWeight = p -> 1.0;

    /**
     * Weights every player's chance to be picked as the focus. A null
     * function restores equal weights. Zero, negative or non-finite weights
     * exclude a player from the weighted roll.
     */
    public static void setFocusWeight(ToDoubleFunction<ServerPlayer> weight) {
        focusWeight = weight == null ? p -> 1.0 : weight;
    }

    /**
     * Rolls the focus player from the weighted population. Negative or NaN
     * weights are treated as zero; if every weight is zero the roll falls
     * back to uniform.
     */
    static ServerPlayer pickFocus(ServerLevel level) {
        List<ServerPlayer> players = level.m_6907_();
        double[] w = new double[players.size()];
        double total = 0;
        // First pass: one weight per player, in list order, summed so the roll below can be scaled
        // to the total.
        for (int i = 0; i < w.length; i++) {
            double x;
            try {
                x = focusWeight.applyAsDouble(players.get(i));
            } catch (RuntimeException e) {
                x = 1.0; // a broken hook must not take the roll down
            }
            // Infinity, NaN, zero and negatives all become 0, so such a player can never win the
            // weighted roll below.
            w[i] = (Double.isFinite(x) && x > 0) ? x : 0.0;
            total += w[i];
        }
        // Only reached when no player has a positive weight; every player then has the same
        // chance.
        if (total <= 0) {
            return players.get(WeatherEngine.RANDOM.nextInt(players.size()));
        }
        // Roulette selection. With weights 1, 3 and 2 (total 6), a roll of 2.5 leaves 1.5 after
        // the first player and -1.5 after the second, so the second player is picked. Each player
        // wins with probability weight/total.
        double roll = WeatherEngine.RANDOM.nextDouble() * total;
        for (int i = 0; i < w.length; i++) {
            roll -= w[i];
            if (roll <= 0) return players.get(i);
        }
        // Catches rounding that leaves roll just above zero after the last subtraction.
        return players.get(players.size() - 1);
    }

    /**
     * Aims a storm over a world position. The nearest non-spectator player
     * within the plans range of {@code (x, z)} is used as the spawn context,
     * and the storm is placed upwind of the point along the current heading.
     *
     * @param kind {@code severe}, {@code squall}, {@code derecho} or
     *             {@code tornado}
     * @return the highest tracked storm ID on success, or {@code -1} when
     *         nothing could be built there right now
     */
    public static long aim(ServerLevel level, double x, double z, String kind) {
        // Only these four kinds are aimed here; any other kind returns -1 before any lookup.
        if (!kind.equals("severe") && !kind.equals("squall")
                && !kind.equals("derecho") && !kind.equals("tornado")) {
            return -1;
        }
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        if (wm == null) return -1;
        ServerPlayer near = null;
        // Compared as squared distances, so no square roots are needed. With a range of 200 the
        // bound is 40000, and a player 150 blocks away (22500) qualifies and tightens the bound.
        double best = (double) StormConfig.PLANS_PLAYER_RANGE.get()
                * StormConfig.PLANS_PLAYER_RANGE.get();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue; // spectators are never the spawn context
            double d = (p.m_20185_() - x) * (p.m_20185_() - x)
                    + (p.m_20189_() - z) * (p.m_20189_() - z);
            // With <=, a later player at exactly the same distance replaces an earlier one.
            if (d <= best) { best = d; near = p; }
        }
        if (near == null) return -1;
        WeatherState state = WeatherState.get(level);
        float heading = WeatherEngine.heading(state, wm);
        // Subtracting the scaled heading vector places the spawn point SPAWN_DISTANCE blocks back
        // from (x, z), so a storm moving along that heading drifts over the point.
        Vec3 at = new Vec3(x, 0, z).m_82546_(
                WeatherEngine.along(heading).m_82490_(StormConfig.SPAWN_DISTANCE.get()));
        int before = state.tracked.size();
        if (!WeatherEngine.spawnStorm(level, wm, state, near, at, heading, kind)) {
            return -1;
        }
        long id = -1;
        // The largest key is returned, which is the new storm only if spawning gave it the highest
        // ID.
        for (long tracked : state.tracked.keySet()) id = Math.max(id, tracked);
        AurenStorms.LOG.info("Auren weather: (api) a {} was aimed over {}, {} "
                + "({} storms tracked, was {})", kind, Math.round(x), Math.round(z),
                state.tracked.size(), before);
        return id;
    }

    /** Fog density at a point. */
    public static double fog(ServerLevel level, double x, double z) {
        return Fog.at(level, x, z);
    }

    /**
     * The strongest current stage of any live storm within {@code radius}
     * blocks of a point, or 0 when nothing is close.
     */
    public static int worstStageNear(ServerLevel level, double x, double z, double radius) {
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        if (wm == null) return 0;
        int worst = 0;
        for (WeatherObject wo : wm.getStormObjects()) {
            if (wo instanceof StormObject storm && !storm.isDead) {
                // Horizontal distance only; height is ignored.
                double d = Math.hypot(storm.pos.f_82479_ - x, storm.pos.f_82481_ - z);
                if (d <= radius) worst = Math.max(worst, storm.levelCurIntensityStage);
            }
        }
        return worst;
    }
}
