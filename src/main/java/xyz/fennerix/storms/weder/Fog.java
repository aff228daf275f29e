/*
 * Works out how thick the fog lies at a place, 0 (clear) to 1, from the [fog] settings: only on
 * some days in each 512-block region (a draw from the day, the region and the world seed), only
 * in damp air, cleared by the wind, and thickest from dusk to an hour after dawn, thinning to a
 * share of that by midday. Values are kept per 256-block square for ten seconds; forget drops
 * them. Staff can hold the fog at one thickness until they let it go.
 */
package xyz.fennerix.storms.weder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import xyz.fennerix.storms.Sky;

/** Fog: damp, still air, at night and on some days and not others. */
public final class Fog {
    private Fog() {}

    /** The held thickness, or negative when none is held. */
    private static double held = -1;
    /** Square key to {thickness, game time worked out}, in the dimension keptIn. */
    private static final Map<Long, double[]> kept = new HashMap<>();
    private static Object keptIn;

    /** Fog thickness at (x, z), 0..1; always 0 with [fog] off. */
    public static double at(ServerLevel level, double x, double z) {
        if (!WederConfig.FOG.get()) return 0.0;
        if (held >= 0) return held;
        int cx = (int) Math.floor(x / 256.0), cz = (int) Math.floor(z / 256.0);
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        long now = level.m_46467_();
        if (!level.m_46472_().equals(keptIn)) { kept.clear(); keptIn = level.m_46472_(); }
        double[] k = kept.get(key);
        if (k != null && now - (long) k[1] < 200 && now >= (long) k[1]) return k[0];
        if (kept.size() > 4096) kept.clear();
        double v = workOut(level, cx * 256 + 128, cz * 256 + 128);
        kept.put(key, new double[]{v, now});
        return v;
    }

    private static double workOut(ServerLevel level, double x, double z) {
        // Some days have fog in a region and some have not.
        long day = level.m_46468_() / 24000L;
        long h = (day * 0x9E3779B97F4A7C15L) ^ level.m_7328_()
                ^ ((long) Math.floor(x / 512.0) * 0xC2B2AE3D27D4EB4FL) ^ (long) Math.floor(z / 512.0);
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        if ((h >>> 11) * 0x1.0p-53 >= WederConfig.FOG_CHANCE.get()) return 0.0;
        // Damp air only: none at the threshold, full in saturated air.
        double min = WederConfig.FOG_HUMIDITY.get();
        double humid = Sky.humidity(level, BlockPos.m_274561_(x, level.m_5736_(), z));
        double damp = min >= 1.0 ? 0.0 : clamp((humid - min) / (1.0 - min));
        // A wind of maxWindKmh clears it entirely.
        double still = clamp(1.0 - Sky.windKmh(level, x, z) / WederConfig.FOG_MAX_WIND.get());
        return WederConfig.FOG_THICKEST.get() * damp * still * hour(level.m_46468_() % 24000L);
    }

    /** How much of the night's fog a time of day keeps: all from dusk (12000) to an hour after dawn (1000), dayShare at noon (6000). */
    private static double hour(long t) {
        double share = WederConfig.FOG_DAY_SHARE.get();
        if (t >= 12000 || t <= 1000) return 1.0;
        // Thinning from an hour after dawn to noon, thickening again from noon to dusk.
        double f = t <= 6000 ? (t - 1000) / 5000.0 : (12000 - t) / 6000.0;
        return 1.0 - (1.0 - share) * f;
    }

    private static double clamp(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** Drops what was worked out, so the next reading sees the wind and air as they are now. */
    public static void forget() {
        kept.clear();
    }

    /** Holds the fog at {@code thickness} until let go; a negative value lets it go. */
    public static void hold(double thickness) {
        held = thickness < 0 ? -1 : thickness;
        kept.clear();
    }

    /** Whether the fog is held by staff. */
    public static boolean forced() {
        return held >= 0;
    }
}
