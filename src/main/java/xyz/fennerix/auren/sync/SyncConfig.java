/*
 * Builds the Forge config spec for the background roster sync (auren-sync.toml): whether linked
 * players' rosters are fetched again now and then while they play, and how often. Sync reads each
 * value at each use.
 */
package xyz.fennerix.auren.sync;

import net.minecraftforge.common.ForgeConfigSpec;

/** The quiet refresh of online players' rosters from the web app. */
public final class SyncConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue INTERVAL_MINUTES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("While they play, linked players' rosters are fetched again in the background, so changes made on the site arrive without /auren sync.")
                .push("sync");
        ENABLED = b.define("enabled", true);
        INTERVAL_MINUTES = b.comment("Minutes between two rounds of background syncs.")
                .defineInRange("intervalMinutes", 10, 1, 24 * 60);
        b.pop();
        SPEC = b.build();
    }

    private SyncConfig() {}
}
