/*
 * Declares the mod's settings as a Forge config spec with three sections, weather, map and plans,
 * and keeps each resulting value in a static handle. The static block builds everything in one
 * pass. Each push() opens a section, the definitions that follow become keys inside it, pop()
 * closes it, and SPEC is built last. Callers read values through these handles, while two helper
 * methods normalise the plan web address and token text.
 */
package xyz.fennerix.storms;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StormConfig {
    private StormConfig() {}

    /**
     * Assigned only after every section has been defined, so the built spec covers all the handles
     * below.
     */
    static final ForgeConfigSpec SPEC;

    // [weather]
    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.BooleanValue HOUSE_RADAR_WARNINGS;
    static final ForgeConfigSpec.IntValue SPAWN_DISTANCE;
    static final ForgeConfigSpec.IntValue LATERAL_SPREAD;
    static final ForgeConfigSpec.IntValue FRONT_MIN_DAYS;
    static final ForgeConfigSpec.IntValue FRONT_MAX_DAYS;
    static final ForgeConfigSpec.DoubleValue TORNADO_GAP_DAYS;
    static final ForgeConfigSpec.DoubleValue HURRICANE_GAP_DAYS;
    static final ForgeConfigSpec.DoubleValue SEVERE_GAP_DAYS;
    static final ForgeConfigSpec.DoubleValue SNOWSTORM_GAP_DAYS;
    // [map]
    static final ForgeConfigSpec.BooleanValue MAP_RADAR;
    static final ForgeConfigSpec.ConfigValue<String> MAP_RADAR_FILE;
    static final ForgeConfigSpec.IntValue MAP_RADAR_SECONDS;
    static final ForgeConfigSpec.IntValue MAP_RADAR_CELL;
    static final ForgeConfigSpec.IntValue MAP_RADAR_RADIUS;
    static final ForgeConfigSpec.IntValue MAP_FORECAST_DAYS;
    static final ForgeConfigSpec.IntValue MAP_RADAR_RAIN_CELL;
    // [plans] -> the web forecast panel + planned storms
    static final ForgeConfigSpec.BooleanValue PLANS_ENABLED;
    static final ForgeConfigSpec.ConfigValue<String> PLANS_WEB_BASE;
    static final ForgeConfigSpec.ConfigValue<String> PLANS_TOKEN;
    static final ForgeConfigSpec.IntValue PLANS_POLL_SECONDS;
    static final ForgeConfigSpec.IntValue PLANS_PLAYER_RANGE;
    static final ForgeConfigSpec.IntValue PLANS_WAIT_MINUTES;

    // [weather], continued
    static final ForgeConfigSpec.BooleanValue PRESSURE_WIND;

    static {
        var b = new ForgeConfigSpec.Builder();

        // Keys are scoped by section, so weather.enabled and plans.enabled are two separate
        // settings despite sharing a key name.
        b.push("weather");
        ENABLED = b
                .comment("Run Auren's weather at all. False hands every storm back to Weather2's own rules",
                        "(its own config files then apply as written).")
                .define("enabled", true);
        HOUSE_RADAR_WARNINGS = b
                .comment("Send storm warnings only to players whose House radar covers the storm or its projected path.")
                .define("houseRadarWarnings", false);
        SPAWN_DISTANCE = b
                .comment("Tornadoes, severe storms and hurricanes form this many blocks UPWIND of a player,",
                        "on the front, and ride the front's heading across the land. They are never aimed at anyone.")
                .defineInRange("spawnDistance", 1000, 256, 2000);
        LATERAL_SPREAD = b
                .comment("How far to either side of that player's line a storm may form, so tracks vary.")
                .defineInRange("lateralSpread", 350, 0, 1000);
        // FRONT_MIN_DAYS and FRONT_MAX_DAYS are each range-checked on their own, 1 to 30. The spec
        // itself does not relate the two values.
        FRONT_MIN_DAYS = b
                .comment("A front lasts between these many in-game days before the next one comes through.")
                .defineInRange("frontMinDays", 1, 1, 30);
        // No comment() precedes this define, so this key is written without an explanation of its
        // own.
        FRONT_MAX_DAYS = b
                .defineInRange("frontMaxDays", 3, 1, 30);
        // The gap settings are doubles so fractional days work; severe storms default to half a
        // day, and 0.0 is within range.
        TORNADO_GAP_DAYS = b
                .comment("Fewest in-game days between two storms of the same kind.")
                .defineInRange("tornadoGapDays", 2.0, 0.0, 60.0);
        HURRICANE_GAP_DAYS = b
                .defineInRange("hurricaneGapDays", 3.0, 0.0, 60.0);
        SEVERE_GAP_DAYS = b
                .defineInRange("severeStormGapDays", 0.5, 0.0, 60.0);
        SNOWSTORM_GAP_DAYS = b
                .defineInRange("snowstormGapDays", 0.4, 0.0, 60.0);
        PRESSURE_WIND = b
                .comment("Set Weather2's wind (clouds, leaves, rain) from the pressure pattern where the players are:",
                        "round the lows and highs, strong near deep lows, calm under highs. False leaves Weather2's own wind.")
                .define("pressureDrivesWind", true);
        b.pop();

        b.push("map");
        MAP_RADAR = b
                .comment("Write the radar for the web map (BlueMap's auren/weather.js draws it): the air, fronts",
                        "and storms over the whole world. No player positions are written.")
                .define("mapRadar", true);
        // Stored as plain text. The spec checks neither that the path exists nor that it is
        // relative.
        MAP_RADAR_FILE = b
                .comment("Where, relative to the server folder. Only written if that folder already exists.")
                .define("mapRadarFile", "bluemap/web/auren/radar.json");
        MAP_RADAR_SECONDS = b
                .comment("How often the file is rewritten.")
                .defineInRange("mapRadarSeconds", 15, 5, 300);
        MAP_RADAR_CELL = b
                .comment("Grid cell size in blocks. Smaller is finer and costs more (the ground is re-read each sub-season).")
                .defineInRange("mapRadarCell", 256, 64, 1024);
        // The range allows values beyond 16384; only the value 0 selects the world-border
        // behaviour that its comment describes.
        MAP_RADAR_RADIUS = b
                .comment("Blocks around the world border's centre to cover; 0 = the world border (at most 16384).")
                .defineInRange("mapRadarRadius", 0, 0, 30000);
        MAP_FORECAST_DAYS = b
                .comment("In-game days the owner's forecast shows in 15-minute steps: today and the days after it.",
                        "Each is ~2.5 s of one core, rebuilt every 1 (today), 2 (tomorrow) or 5 (the rest) real minutes.")
                .defineInRange("forecastDays", 15, 1, 30);
        // Kept separate from MAP_RADAR_CELL, so the rainfall grid and the radar grid can use
        // different cell sizes.
        MAP_RADAR_RAIN_CELL = b
                .comment("Rainfall totals grid cell size in blocks (kept in memory: 24 hourly buckets per cell).")
                .defineInRange("mapRadarRainCell", 128, 32, 1024);
        b.pop();

        b.push("plans");
        PLANS_ENABLED = b
                .comment("Storms the owner plans on the web map (forecast panel): a kind, a start time and a path.",
                        "The web app keeps them; this server asks for them and carries them out.")
                .define("enabled", true);
        // Read through plansWebBase(), which trims the text and strips one trailing slash.
        PLANS_WEB_BASE = b
                .comment("The web app that keeps the plans (auren-bot's site).")
                .define("webBase", "https://weather-plans.example");
        // Defaults to the empty string. plansToken() trims it, so a value made only of spaces also
        // reads as empty.
        PLANS_TOKEN = b
                .comment("The web app's Minecraft token (AUREN_MC_TOKEN; the same as auren-link's apiToken). Empty: plans are off.")
                .define("apiToken", "");
        PLANS_POLL_SECONDS = b
                .comment("How often to ask the web app for plans.")
                .defineInRange("pollSeconds", 20, 5, 600);
        PLANS_PLAYER_RANGE = b
                .comment("A planned storm starts only when a player (not a spectator) is within this many blocks of its",
                        "path; until then it waits. Weather2 itself keeps a real storm only while a player is within",
                        "its Misc_simBoxRadiusCutoff (1124 here).")
                .defineInRange("playerRange", 1000, 100, 8000);
        // 0 is within range, as is a full day of 1440 minutes.
        PLANS_WAIT_MINUTES = b
                .comment("How long (real minutes) a planned storm waits past its start time for a player near its path",
                        "before it gives up (reported failed). It then runs the whole path from the moment it starts.")
                .defineInRange("playerWaitMinutes", 30, 0, 1440);
        b.pop();

        SPEC = b.build();
    }

    /** The web app's base URL, trailing slash trimmed. */
    public static String plansWebBase() {
        // Trims whitespace first, then removes only one trailing slash: "host//" becomes "host/".
        String b = PLANS_WEB_BASE.get().trim();
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** The web app's Minecraft token; empty means plans are off. */
    public static String plansToken() { return PLANS_TOKEN.get().trim(); }
}
