/*
 * Couples the ǣdre to the optional auren_storms mod without linking against it, by looking up its
 * StormsApi through reflection. connect must run first: it resolves aim and worstStageNear, hands
 * setFocusWeight a per-player weight based on stain, and only then sets connected. bring,
 * worstStageNear and consider all check connected before they use those methods. The fog call is
 * looked up lazily on its own, so it does not depend on connect. Every reflective call answers 0
 * or false on failure instead of throwing.
 */
package xyz.fennerix.auren.aedre;

import java.lang.reflect.Method;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.api.AurenApi;

/**
 * The ǣdre joined to the weather, when auren-storms is here.
 *
 * Everything goes through the auren-storms StormsApi, found by reflection:
 * setFocusWeight tells the storms how strongly each player draws them,
 * {@code aim} brings a storm over a place, {@code worstStageNear} reports
 * the worst stage near one, and {@code fog} the fog at a place.
 */
public final class AedreStorms {

    private AedreStorms() {}

    /**
     * Set only after both lookups and the setFocusWeight call succeed, so when it is true, aim and
     * worst are resolved; once it is true, connect returns at once.
     */
    private static boolean connected;

    /** Finds the storms API and hands it the focus weight. */
    static void connect() {
        // When the mod is absent, the reflection is skipped altogether.
        if (connected || !ModList.get().isLoaded("auren_storms")) {
            return;
        }
        try {
            Class<?> api = Class.forName("xyz.fennerix.storms.StormsApi");
            Method set = api.getMethod("setFocusWeight", ToDoubleFunction.class);
            aim = api.getMethod("aim", ServerLevel.class, double.class,
                    double.class, String.class);
            worst = api.getMethod("worstStageNear", ServerLevel.class,
                    double.class, double.class, double.class);
            ToDoubleFunction<ServerPlayer> weight = AedreStorms::weight;
            // A static method, so it is invoked with a null receiver.
            set.invoke(null, weight);
            connected = true;
            AurenMod.LOG.info("Auren: the \u01e2dre is joined to the weather "
                    + "(auren-storms)");
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenMod.LOG.warn("Auren: auren-storms is loaded but has no "
                    + "StormsApi (0.5.0 or later is needed); the weather will "
                    + "not follow the line");
        }
    }

    public static boolean connected() {
        return connected;
    }

    /**
     * The fog at a place, by the storms mod's API when it is here and 0
     * otherwise. The call is looked up once and kept; a missing call or a
     * failing one answers 0.
     */
    private static Method fog;
    /**
     * Ensures the fog lookup runs at most once; an absent mod or a failed lookup leaves fog null
     * for good.
     */
    private static boolean lookedForFog;

    private static void findFog() {
        if (lookedForFog) {
            return;
        }
        // Set before the mod check, so even the not-loaded case is decided just once.
        lookedForFog = true;
        if (!ModList.get().isLoaded("auren_storms")) {
            return;
        }
        try {
            fog = Class.forName("xyz.fennerix.storms.StormsApi")
                    .getMethod("fog", ServerLevel.class, double.class, double.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fog = null;
        }
    }

    public static boolean hasFog() {
        findFog();
        return fog != null;
    }

    public static double fog(ServerLevel level, double x, double z) {
        findFog();
        if (fog == null) {
            return 0;
        }
        try {
            // The reflective result is unboxed as a Double; a different return type throws
            // ClassCastException, which is a RuntimeException, so it also answers 0.
            return (double) fog.invoke(null, level, x, z);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** How strongly this player draws a storm: more with stain, up to five
     *  times, scaled by the player's focus factor. */
    static double weight(ServerPlayer player) {
        // Each 50 points of stain adds one, and the cap of 5 is reached at stain 200. For example,
        // stain 0 gives 1, stain 100 gives 3 and stain 300 still gives 5, each then multiplied by
        // the focus factor.
        return Math.min(5, 1 + Aedre.stainOf(player) / 50.0)
                * AurenApi.focusFactor(player);
    }

    /**
     * Resolved by connect and used only while connected is true.
     */
    private static Method aim, worst;

    /**
     * The stage of the worst weather near a place, 0 when the storms API is
     * not connected or the call fails.
     */
    public static int worstStageNear(ServerLevel level, double x, double z, double radius) {
        if (!connected) {
            return 0;
        }
        try {
            return (int) worst.invoke(null, level, x, z, radius);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * When a line has run low, a storm may be brought over it. It may, not
     * will: the chance rises as the line empties, and one line is not
     * struck again within a day of world time.
     */
    static void consider(MinecraftServer server) {
        if (!connected) {
            return;
        }
        ServerLevel level = server.m_129783_();
        AedreData data = AedreData.get(server);
        // This time is compared with lastStorm; the 24000-tick gap below is one day of world time.
        long now = level.m_46467_();
        for (Lines.Line line : Lines.all()) {
            double health = data.health(line);
            AedreData.LineState state = data.state(line);
            // Only lines at a third or less, and not twice within a day.
            if (health > 0.34 || now - state.lastStorm < 24_000) {
                continue;
            }
            // The chance rises as health falls: health 0.34 gives 0.1, 0.2 gives 0.31, and 0 gives
            // 0.61. Each line is rolled once per call, so the real rate depends on how often
            // consider runs.
            double chance = (0.34 - health) * 1.5 + 0.1;
            if (level.f_46441_.m_188500_() > chance) {
                continue;
            }
            // The storm is aimed at the line near the first player who
            // feels it and is not a spectator.
            for (ServerPlayer player : level.m_6907_()) {
                // Only a player standing where this very line is felt is used, and the line is
                // compared by identity.
                Lines.Near near = Lines.felt(player.m_20185_(), player.m_20189_());
                if (near == null || near.line() != line || player.m_5833_()) {
                    continue;
                }
                // lastStorm moves only when the storm actually starts. Whether or not it starts,
                // the loop then breaks, so each line gets at most one attempt per call.
                if (bring(level, near.x(), near.z())) {
                    state.lastStorm = now;
                    data.m_77762_();
                    AurenMod.LOG.info("Auren: {} is at {}%: a storm comes over "
                            + "it near {}", line.name, Math.round(health * 100),
                            player.m_36316_().getName());
                }
                break;
            }
        }
    }

    /**
     * Aims a "severe" storm at a place and answers whether one was started.
     */
    public static boolean bring(ServerLevel level, double x, double z) {
        if (!connected) {
            return false;
        }
        try {
            // A long result of zero or more counts as a started storm; a negative result or an
            // exception counts as none.
            return (long) aim.invoke(null, level, x, z, "severe") >= 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenMod.LOG.warn("Auren: could not bring a storm over the line", e);
            return false;
        }
    }
}
