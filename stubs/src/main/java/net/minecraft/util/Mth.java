/* Stand-in for Minecraft's Mth (1.20.1, SRG names): maths helpers. */
package net.minecraft.util;

/**
 * sin and cos here call Math.sin and Math.cos exactly, while Minecraft's Mth reads them from a
 * lookup table, so results can differ slightly.
 */
public final class Mth {
    private Mth() {}

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    /** sin */
    public static float m_14031_(float value) { return (float) Math.sin(value); }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /** cos */
    public static float m_14089_(float value) { return (float) Math.cos(value); }

    /** floor */
    public static int m_14107_(double value) { return (int) Math.floor(value); }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** ceil(double) */
    public static int m_14165_(double v) { return (int) Math.ceil(v); }

    /** wrapDegrees */
    public static float m_14177_(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
}
