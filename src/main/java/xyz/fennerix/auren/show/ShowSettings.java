/*
 * Declares a Forge config spec for accessibility and derives two numbers from it: a particle
 * budget per effect and a screen-shake multiplier. Both helpers check SPEC.isLoaded() first and
 * fall back to defaults, so they can be called before the config is read.
 */
package xyz.fennerix.auren.show;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Accessibility settings: reduced effects, screen shake, particle cap and
 * cinematic camera. {@link #particles(int)} and {@link #shake()} apply them.
 */
public final class ShowSettings {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue REDUCED;
    public static final ForgeConfigSpec.BooleanValue NO_SHAKE;
    public static final ForgeConfigSpec.BooleanValue CINEMATIC_CAMERA;
    public static final ForgeConfigSpec.IntValue PARTICLE_CAP;
    public static final ForgeConfigSpec.DoubleValue SHAKE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        REDUCED = b.comment("Reduced effects: fewer particles, no flashes, shorter performances.")
                .define("reducedEffects", false);
        NO_SHAKE = b.comment("Never shake the screen.").define("noScreenShake", false);
        // The spec enforces the ranges: shake strength from 0.0 to 2.0, particle cap from 8 to
        // 2000.
        SHAKE = b.comment("Screen shake strength when allowed.").defineInRange("shakeStrength", 1.0, 0.0, 2.0);
        PARTICLE_CAP = b.comment("Most particles one effect may spawn.").defineInRange("particleCap", 160, 8, 2000);
        CINEMATIC_CAMERA = b.comment("Let cinematics move the camera (off: fades and subtitles only).")
                .define("cinematicCamera", true);
        SPEC = b.build();
    }

    /** True when reduced effects are on. */
    public static boolean reduced() { return SPEC.isLoaded() && REDUCED.get(); }

    /** Cap one effect's particle count; a quarter of it under reduced effects. */
    public static int particles(int wanted) {
        // 160 matches the config default for the unloaded case. Example: wanted 500 gives 160, or
        // 40 under reduced effects; wanted 3 when reduced gives 0 by division, raised to 1 so the
        // effect still spawns one.
        int cap = SPEC.isLoaded() ? PARTICLE_CAP.get() : 160;
        int n = Math.min(wanted, cap);
        return reduced() ? Math.max(1, n / 4) : n;
    }

    /** Screen-shake multiplier (0 when shake is off or effects are reduced). */
    public static double shake() {
        // Before loading, full strength 1.0 is returned, not 0.
        if (!SPEC.isLoaded()) return 1.0;
        return (NO_SHAKE.get() || REDUCED.get()) ? 0.0 : SHAKE.get();
    }

    private ShowSettings() {}
}
