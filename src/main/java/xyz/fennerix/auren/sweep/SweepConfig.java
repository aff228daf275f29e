/*
 * Builds the Forge config spec for the ground sweep (auren-sweep.toml): whether stacks left lying
 * on the ground are swept away on a timer, how often, and how long a stack may lie before it
 * counts as left. Sweep reads each value at each use.
 */
package xyz.fennerix.auren.sweep;

import net.minecraftforge.common.ForgeConfigSpec;

/** The timed sweep of item stacks lying on the ground. */
public final class SweepConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue INTERVAL_MINUTES;
    public static final ForgeConfigSpec.IntValue MIN_AGE_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Item stacks left lying on the ground are swept away now and then, so dropped clutter does not pile up.")
                .push("sweep");
        ENABLED = b.define("enabled", true);
        INTERVAL_MINUTES = b.comment("Minutes between two sweeps.")
                .defineInRange("intervalMinutes", 10, 1, 24 * 60);
        MIN_AGE_SECONDS = b.comment("A stack is swept only once it has lain this long; a stack dropped just now stays.")
                .defineInRange("minAgeSeconds", 120, 0, 24 * 3600);
        b.pop();
        SPEC = b.build();
    }

    private SweepConfig() {}
}
