/*
 * Defines the Forge config spec for the map exporter and remote control. All four values are
 * defined in a static initializer before SPEC is built.
 */
package xyz.fennerix.trains;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TrainsConfig {
    public static final String FILE = "auren-trains.toml";
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue SECONDS;
    public static final ForgeConfigSpec.ConfigValue<String> FOLDER;
    public static final ForgeConfigSpec.ConfigValue<String> CONTROL_URL;
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ENABLED = b.comment("Write the trains and the track for the web map.").define("enabled", true);
        // The default is 2, and the value must lie between 1 and 60.
        SECONDS = b.comment("Seconds between pictures of the trains.").defineInRange("seconds", 2, 1, 60);
        FOLDER = b.comment("Where the files go, from the server folder.").define("folder", "bluemap/web/auren");
        // The secret comes from the environment, not from this file.
        CONTROL_URL = b.comment("Optional HTTPS site /api/mc/railway URL. Empty disables remote control. Secret: AUREN_RAILWAY_SECRET environment.").define("controlUrl", "");
        // Every define must come before build, or the value would be missing from SPEC.
        SPEC = b.build();
    }
    private TrainsConfig() {}
}
