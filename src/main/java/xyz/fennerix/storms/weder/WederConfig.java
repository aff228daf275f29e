/*
 * Declares the mod's common settings as a single Forge config spec. A static initializer walks one
 * builder through fourteen TOML sections in turn: it pushes each section, defines its keys with
 * defaults and allowed ranges, pops it, and finally builds SPEC. Each public field is a handle
 * into that spec and gives the file's value only once Forge has loaded the config; reading one
 * earlier fails. Every section has an enabled switch that defaults to false, and the numeric keys
 * beneath it tune that effect.
 */
package xyz.fennerix.storms.weder;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The common config, weder-common.toml. Every effect is off until its section is turned on.
 */
public final class WederConfig
{
    /**
     * The spec holds no file name of its own, so whatever registers SPEC has to supply this string
     * alongside it.
     */
    public static final String FILE = "weder-common.toml";
    /**
     * Built at the very end of the static block, after every define; anything defined past that
     * point would not be part of it. Every field is static final, so each must be assigned exactly
     * once inside the block or the class will not compile.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Master switches, each stored as its section's 'enabled' key. The other switches (GUTTER,
     * SEA, SNOW and so on) sit with their sections' settings below.
     */
    public static final ForgeConfigSpec.BooleanValue WARMTH;
    public static final ForgeConfigSpec.BooleanValue WET;
    public static final ForgeConfigSpec.BooleanValue WIND_CHILL;

    /**
     * For each heat source there is a per-source figure, a cap on the sum and a range in blocks.
     * Two default torches (2 × 1.5 = 3.0) already reach the torch cap of 3.0.
     */
    public static final ForgeConfigSpec.DoubleValue TORCH_C;
    public static final ForgeConfigSpec.DoubleValue TORCH_CAP_C;
    public static final ForgeConfigSpec.DoubleValue LANTERN_C;
    public static final ForgeConfigSpec.DoubleValue LANTERN_CAP_C;
    public static final ForgeConfigSpec.DoubleValue CAMPFIRE_C;
    public static final ForgeConfigSpec.DoubleValue CAMPFIRE_CAP_C;
    public static final ForgeConfigSpec.DoubleValue HEARTH_C;
    public static final ForgeConfigSpec.DoubleValue HEARTH_CAP_C;
    public static final ForgeConfigSpec.DoubleValue HELD_TORCH_C;
    public static final ForgeConfigSpec.IntValue TORCH_RANGE;
    public static final ForgeConfigSpec.IntValue LANTERN_RANGE;
    public static final ForgeConfigSpec.IntValue CAMPFIRE_RANGE;
    public static final ForgeConfigSpec.IntValue HEARTH_RANGE;
    public static final ForgeConfigSpec.IntValue WALL_REACH;

    /**
     * Soak and dry rates are shares of the 0 to 1 wetness scale per second; the last two are
     * losses at full wetness.
     */
    public static final ForgeConfigSpec.DoubleValue RAIN_SOAK;
    public static final ForgeConfigSpec.DoubleValue WATER_SOAK;
    public static final ForgeConfigSpec.DoubleValue DRY_CAMPFIRE;
    public static final ForgeConfigSpec.DoubleValue DRY_HEARTH;
    public static final ForgeConfigSpec.DoubleValue WET_RESISTANCE;
    public static final ForgeConfigSpec.DoubleValue WET_DAMPENING;

    /**
     * Wind chill amounts, in degrees C.
     */
    public static final ForgeConfigSpec.DoubleValue CHILL_PER_10_KMH;
    public static final ForgeConfigSpec.DoubleValue CHILL_MAX_C;
    public static final ForgeConfigSpec.DoubleValue CHILL_UNDER_COVER;

    /**
     * WIND_SAMPLES and WIND_RADIUS are defined in the gutter section, but the snow thaw
     * description says thawing uses the same sampling.
     */
    public static final ForgeConfigSpec.BooleanValue GUTTER;
    public static final ForgeConfigSpec.BooleanValue FIRE_SPREAD;
    public static final ForgeConfigSpec.BooleanValue LIGHTNING;
    public static final ForgeConfigSpec.DoubleValue GUTTER_KMH;
    public static final ForgeConfigSpec.DoubleValue SPREAD_KMH;
    public static final ForgeConfigSpec.DoubleValue SPREAD_HUMIDITY;
    public static final ForgeConfigSpec.DoubleValue LIGHTNING_METAL;
    public static final ForgeConfigSpec.IntValue WIND_SAMPLES;
    public static final ForgeConfigSpec.IntValue WIND_RADIUS;
    public static final ForgeConfigSpec.IntValue LIGHTNING_REACH;

    /**
     * Sea and surge settings; every threshold here, SURGE_AT included, is measured on the 0 to 1
     * sea state.
     */
    public static final ForgeConfigSpec.BooleanValue SEA;
    public static final ForgeConfigSpec.BooleanValue SEA_WRECK_DROPS;
    public static final ForgeConfigSpec.BooleanValue SURGE;
    public static final ForgeConfigSpec.DoubleValue SEA_CALM_KMH;
    public static final ForgeConfigSpec.DoubleValue SEA_GALE_KMH;
    public static final ForgeConfigSpec.DoubleValue SEA_ROCK_AT;
    public static final ForgeConfigSpec.DoubleValue SEA_WEAR_AT;
    public static final ForgeConfigSpec.DoubleValue SEA_WEAR;
    public static final ForgeConfigSpec.DoubleValue SEA_MEND;
    public static final ForgeConfigSpec.DoubleValue SEA_CAPSIZE_AT;
    public static final ForgeConfigSpec.DoubleValue SEA_CAPSIZE_CHANCE;
    public static final ForgeConfigSpec.DoubleValue SEA_PUSH;
    public static final ForgeConfigSpec.DoubleValue SEA_SWAY;
    public static final ForgeConfigSpec.DoubleValue SURGE_AT;
    public static final ForgeConfigSpec.DoubleValue SURGE_DRAG;
    public static final ForgeConfigSpec.DoubleValue SURGE_DAMAGE;
    /**
     * A raw list of strings; nothing here splits an entry into a name and coordinates.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HARBOURS;

    /**
     * Snow, frost, livestock and fog settings; LIVESTOCK_HARDY holds entity ids as plain strings.
     */
    public static final ForgeConfigSpec.BooleanValue SNOW;
    public static final ForgeConfigSpec.BooleanValue SNOW_THAW;
    public static final ForgeConfigSpec.BooleanValue FROST;
    public static final ForgeConfigSpec.BooleanValue LIVESTOCK;
    public static final ForgeConfigSpec.BooleanValue FOG;
    public static final ForgeConfigSpec.IntValue SNOW_DEEP_FROM;
    public static final ForgeConfigSpec.IntValue SNOW_PATH_LAYERS;
    public static final ForgeConfigSpec.IntValue FROST_FIRE_REACH;
    public static final ForgeConfigSpec.IntValue LIVESTOCK_EVERY;
    public static final ForgeConfigSpec.DoubleValue SNOW_SLOW_PER_LAYER;
    public static final ForgeConfigSpec.DoubleValue SNOW_MAX_SLOW;
    public static final ForgeConfigSpec.DoubleValue SNOW_TREAD_CHANCE;
    public static final ForgeConfigSpec.DoubleValue SNOW_THAW_C;
    public static final ForgeConfigSpec.DoubleValue SNOW_THAW_CHANCE;
    public static final ForgeConfigSpec.DoubleValue FROST_C;
    public static final ForgeConfigSpec.DoubleValue HARD_FROST_C;
    public static final ForgeConfigSpec.DoubleValue FROST_KILL_CHANCE;
    public static final ForgeConfigSpec.DoubleValue LIVESTOCK_C;
    public static final ForgeConfigSpec.DoubleValue LIVESTOCK_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue LIVESTOCK_FLOOR;
    public static final ForgeConfigSpec.DoubleValue FOG_HUMIDITY;
    public static final ForgeConfigSpec.DoubleValue FOG_MAX_WIND;
    public static final ForgeConfigSpec.DoubleValue FOG_DAY_SHARE;
    public static final ForgeConfigSpec.DoubleValue FOG_CHANCE;
    public static final ForgeConfigSpec.DoubleValue FOG_THICKEST;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LIVESTOCK_HARDY;

    /**
     * Signs and almanac settings.
     */
    public static final ForgeConfigSpec.BooleanValue SIGNS;
    public static final ForgeConfigSpec.BooleanValue ALMANAC;
    public static final ForgeConfigSpec.IntValue SIGNS_HORIZON;
    public static final ForgeConfigSpec.DoubleValue SIGNS_ANIMALS_AT;
    public static final ForgeConfigSpec.DoubleValue SIGNS_READER_HORIZON;
    public static final ForgeConfigSpec.DoubleValue SIGNS_READER_CLARITY;
    public static final ForgeConfigSpec.ConfigValue<String> SIGNS_READER_TRADITION;

    /**
     * Order matters throughout. A comment call attaches only to the next define or push, and each
     * key lands in whatever section is open when it is defined. Each push must therefore be
     * matched by a pop before the next section starts, or later keys would nest inside it.
     */
    static
    {
        // Keys are named relative to the open section, which is why 'enabled', 'windKmh' and
        // 'damage' can recur in different sections without clashing.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The two strings become the comment lines written above the [warmth] table in the file.
        b.comment(
            "The heat ladder: torch, lantern, campfire, hearth. Needs Cold Sweat. Read once, at server start.",
            "A hearth is a lit campfire built into a fireplace: solid on at least two sides, with something solid within four blocks above."
        ).push("warmth");

        // Full key warmth.enabled; defaulting to false keeps the effect off in a freshly generated
        // file.
        WARMTH = b.define("enabled", false);
        // Each defineInRange gives a default, a minimum and a maximum; a value in the file that
        // falls outside the range is corrected on load rather than used as written.
        TORCH_C = b.comment("What one placed torch adds, standing on it.")
            .defineInRange("torchC", 1.5, 0, 50);
        // Block ranges are ints from 1 to 16, so no source can reach zero or more than sixteen
        // blocks.
        TORCH_RANGE = b.defineInRange("torchRange", 2, 1, 16);
        TORCH_CAP_C = b.comment("The most any number of torches can add together. This is why a ring of torches is not a fire.")
            .defineInRange("torchCapC", 3.0, 0, 50);
        LANTERN_C = b.defineInRange("lanternC", 1.0, 0, 50);
        LANTERN_RANGE = b.defineInRange("lanternRange", 2, 1, 16);
        LANTERN_CAP_C = b.defineInRange("lanternCapC", 2.0, 0, 50);
        // Campfire and hearth figures may go up to 100, against 50 for torch and lantern. The
        // hearth defaults sit above the campfire's: 20 against 14 per source, 36 against 28
        // capped, and 10 against 7 blocks.
        CAMPFIRE_C = b.comment("Cold Sweat's own campfire is 25 F (14 C), range 7, cap 50 F (28 C). These replace it while this is on.")
            .defineInRange("campfireC", 14.0, 0, 100);
        CAMPFIRE_RANGE = b.defineInRange("campfireRange", 7, 1, 16);
        CAMPFIRE_CAP_C = b.defineInRange("campfireCapC", 28.0, 0, 100);
        HEARTH_C = b.defineInRange("hearthC", 20.0, 0, 100);
        HEARTH_RANGE = b.defineInRange("hearthRange", 10, 1, 16);
        HEARTH_CAP_C = b.defineInRange("hearthCapC", 36.0, 0, 100);
        HELD_TORCH_C = b.comment("What a torch in either hand adds to its holder.")
            .defineInRange("heldTorchC", 1.0, 0, 20);
        WALL_REACH = b.comment("How far, in blocks, a wall may be and still count as a wall, when deciding whether someone is under cover.")
            .defineInRange("wallReach", 6, 2, 16);

        b.pop();

        b.comment(
            "Wet clothes: rain and water soak a character, and they stay wet until they dry by a campfire or a hearth.",
            "Cold Sweat's own wetness (which cools, and dries anywhere with time) is separate and is left alone."
        ).push("wet");

        // Full key wet.enabled; it is a separate switch from warmth.enabled, even though drying is
        // described in terms of campfires and hearths.
        WET = b.define("enabled", false);
        RAIN_SOAK = b.comment("Wetness (0 to 1) gained per second in rain.")
            .defineInRange("rainSoakPerSecond", 0.02, 0, 1);
        // At the defaults water soaks 25 times faster than rain: full wetness takes 1 / 0.5 = 2
        // seconds in water against 1 / 0.02 = 50 seconds in rain, if soaking is linear.
        WATER_SOAK = b.comment("Per second in water.").defineInRange("waterSoakPerSecond", 0.5, 0, 1);
        // On the same reckoning, drying from soaked takes 50 seconds at a campfire (0.02) and 20
        // seconds at a hearth (0.05).
        DRY_CAMPFIRE = b.comment("Lost per second beside a lit campfire. Torches and lanterns dry nothing.")
            .defineInRange("dryPerSecondCampfire", 0.02, 0, 1);
        DRY_HEARTH = b.comment("Lost per second by a hearth.").defineInRange("dryPerSecondHearth", 0.05, 0, 1);
        WET_RESISTANCE = b.comment(
            "Cold Sweat cold resistance lost when soaked through (it scales with wetness).",
            "Cold resistance cannot go below nothing, so this only bites on someone who has some."
        ).defineInRange("coldResistanceLoss", 0.3, 0, 1);
        // Unlike the other wet settings, this one may go as high as 2.
        WET_DAMPENING = b.comment("Cold Sweat cold dampening lost when soaked through: the cold reaches a wet body this much faster. This is the one everybody feels.")
            .defineInRange("coldDampeningLoss", 0.5, 0, 2);

        b.pop();

        b.comment("Wind chill: the wind lowers what is felt out of doors. Nothing under a roof and within walls, with a fire lit.").push("windChill");

        WIND_CHILL = b.define("enabled", false);
        // If the chill grows by cPer10Kmh for each 10 km/h, a 50 km/h wind gives 5 × 0.8 = 4 C,
        // and maxC's 10 is reached at 125 km/h.
        CHILL_PER_10_KMH = b.defineInRange("cPer10Kmh", 0.8, 0, 10);
        CHILL_MAX_C = b.defineInRange("maxC", 10.0, 0, 50);
        // Applied as a factor, 0.25 turns an 8 C outdoor chill into 2 C under cover.
        CHILL_UNDER_COVER = b.comment("The share of it still felt under a roof and within walls but with no fire.")
            .defineInRange("underCover", 0.25, 0, 1);

        b.pop();

        b.comment(
            "Rain and high wind put out torches and campfires left under open sky. Lanterns, and anything under a roof or an eave, survive.",
            "Flint and steel relights a spent torch. Nothing ever burns out with time."
        ).push("gutter");

        GUTTER = b.define("enabled", false);
        // This is gutter.windKmh; fireSpread defines its own windKmh below, with a default of 25.
        GUTTER_KMH = b.comment("The wind that puts out an exposed flame with no rain.")
            .defineInRange("windKmh", 60.0, 1, 300);
        WIND_SAMPLES = b.comment(
            "Columns looked at per player per second (one block read each). An exposed flame within 'radius' is met about once in",
            "(2 x radius + 1) squared / samples seconds: 68 at the defaults."
        ).defineInRange("samples", 16, 1, 256);
        // Radius also feeds the samples formula above: at the maximum of 64 with 16 samples, (129
        // × 129) / 16 ≈ 1040 seconds pass between visits to any one column.
        WIND_RADIUS = b.defineInRange("radius", 16, 4, 64);

        b.pop();

        b.comment("Fire is carried downwind, one to three blocks at a time, in dry air. Obeys the doFireTick gamerule.").push("fireSpread");

        FIRE_SPREAD = b.define("enabled", false);
        SPREAD_KMH = b.defineInRange("windKmh", 25.0, 1, 300);
        // Humidity uses the same 0 to 1 scale as fog.minHumidity. At the defaults, spread needs
        // 0.4 or drier and fog needs 0.5 or damper, so the two never share a humidity.
        SPREAD_HUMIDITY = b.comment("Only where the air is this dry or drier (0 to 1).")
            .defineInRange("maxHumidity", 0.4, 0, 1);

        b.pop();

        b.comment("Lightning is led to high ground, and to people under open sky wearing two or more pieces of metal.").push("lightning");

        LIGHTNING = b.define("enabled", false);
        LIGHTNING_METAL = b.comment("The chance a bolt within reach of someone in metal goes to them.")
            .defineInRange("metalChance", 0.5, 0, 1);
        // Reach is the distance, in blocks from 4 to 64, within which metalChance applies.
        LIGHTNING_REACH = b.defineInRange("reach", 24, 4, 64);

        b.pop();

        b.comment(
            "The sea has a state, from the wind over it: 0 (calm) to 1 (gale). It acts on the boat a player is in, in ocean and beach biomes only.",
            "It never places or removes water, and players are never told the state."
        ).push("sea");

        SEA = b.define("enabled", false);
        // calmKmh may be 0, but galeKmh is at least 1, so the gale bound is never zero.
        SEA_CALM_KMH = b.comment("At or below this wind the sea is calm (0).").defineInRange("calmKmh", 15.0, 0, 300);
        SEA_GALE_KMH = b.comment("At or above this wind it is a full gale (1).").defineInRange("galeKmh", 100.0, 1, 300);
        // Named boxes (x1, z1, x2, z2) of always-calm water.
        HARBOURS = b.comment("Boxes inside which the water is always calm: \"name = x1, z1, x2, z2\". Empty until the owner draws them.")
            .defineListAllowEmpty(List.of("harbours"), List::of, o -> o instanceof String);
        // The default thresholds climb from 0.4 (rock) to 0.65 (wear) to 0.85 (capsize), and
        // surge.at is also 0.85, so capsizing and the surge begin at the same sea state.
        SEA_ROCK_AT = b.comment("From this state a boat rocks.").defineInRange("rockAt", 0.4, 0, 1);
        SEA_WEAR_AT = b.comment("From this state a boat's hull wears.").defineInRange("wearAt", 0.65, 0, 1);
        SEA_WEAR = b.comment("Hull worn per second in a full gale (1 = wrecked). 0.02 is fifty seconds.")
            .defineInRange("wearPerSecond", 0.02, 0, 1);
        // The default mends at a quarter of full-gale wear: one second of gale takes four seconds
        // of easier water to undo, and a half-worn hull takes 0.5 / 0.005 = 100 seconds.
        SEA_MEND = b.comment("Hull mended per second while ridden in easier water.")
            .defineInRange("mendPerSecond", 0.005, 0, 1);
        // Along with snow.thaw, one of only two switches that default to true.
        SEA_WRECK_DROPS = b.comment("A wrecked boat leaves its boat item behind.").define("wreckDropsBoat", true);
        SEA_CAPSIZE_AT = b.comment("From this state a boat can capsize: everyone in it is thrown out.")
            .defineInRange("capsizeAt", 0.85, 0, 1);
        // Taken as an independent roll each second, 0.05 gives a boat held above capsizeAt about a
        // 40% chance of going over within ten seconds (1 − 0.95^10 ≈ 0.40).
        SEA_CAPSIZE_CHANCE = b.comment("The chance of that each second.").defineInRange("capsizeChancePerSecond", 0.05, 0, 1);
        // Capped at 0.05 per tick, which is twelve and a half times the default.
        SEA_PUSH = b.comment(
            "How hard a full gale pushes a ridden boat downwind (blocks per tick, each tick; 0.004 drifts it at about a block a second). 0 for none."
        ).defineInRange("push", 0.004, 0, 0.05);
        SEA_SWAY = b.comment("Degrees the rider's camera rolls in a full gale. 0 for none. Each player can also turn it off in weder-client.toml.")
            .defineInRange("cameraSwayDegrees", 3.0, 0, 15);

        b.pop();

        b.comment(
            "In the worst of it the sea comes for the shore: every three seconds, anyone within three blocks of sea water is dragged toward it,",
            "and anyone in it is battered. No water is moved."
        ).push("surge");

        SURGE = b.define("enabled", false);
        SURGE_AT = b.comment("The sea state from which the surge runs.").defineInRange("at", 0.85, 0, 1);
        // Drag may go up to 2 blocks per tick, applied once per wave.
        SURGE_DRAG = b.comment("The pull of each wave (blocks per tick, once).").defineInRange("drag", 0.45, 0, 2);
        // The default of 2.0 half-hearts is one heart per wave.
        SURGE_DAMAGE = b.comment("Half-hearts each wave does to someone in the water. 0 for none.")
            .defineInRange("damage", 2.0, 0, 20);

        b.pop();

        b.comment(
            "Deep snow slows whoever wades through it, and feet wear it down into a path. No snow is laid by this: Weather2 and vanilla lay it."
        ).push("snow");

        SNOW = b.define("enabled", false);
        // The 1 to 8 range matches the number of layers a vanilla snow layer block can hold.
        SNOW_DEEP_FROM = b.comment("Layers (1 to 8) from which snow slows.").defineInRange("deepFrom", 3, 1, 8);
        // Read with its description, the defaults take 0.1 at 3 layers and 0.2 at 4, up to 0.1 + 5
        // × 0.1 = 0.6 at 8, so maxSlow's default meets the eight-layer figure exactly; its range
        // stops at 0.95, below 1.
        SNOW_SLOW_PER_LAYER = b.comment("Speed lost at 'deepFrom', and again for each layer more.")
            .defineInRange("slowPerLayer", 0.1, 0, 1);
        SNOW_MAX_SLOW = b.defineInRange("maxSlow", 0.6, 0, 0.95);
        // At 0.5 per quarter second, a wader treads off on average one layer every half second.
        SNOW_TREAD_CHANCE = b.comment("The chance, each quarter second somebody walks through snow, that they tread a layer off it.")
            .defineInRange("treadChance", 0.5, 0, 1);
        // If pathLayers is set at or above deepFrom, a fully worn path is still deep enough to
        // slow.
        SNOW_PATH_LAYERS = b.comment("Feet wear snow down to this many layers and no further. 0 wears it away.")
            .defineInRange("pathLayers", 1, 0, 8);
        // Defaults to true, unlike each section's enabled key.
        SNOW_THAW = b.comment("In air above 'thawC', lying snow near players loses layers (found by the same sampling as [gutter]).")
            .define("thaw", true);
        // Thresholds in degrees use -50 to 50, so they may be below freezing, as the frost and
        // livestock ones default to.
        SNOW_THAW_C = b.defineInRange("thawC", 2.0, -50, 50);
        SNOW_THAW_CHANCE = b.comment("The chance a sampled snow block loses a layer.").defineInRange("thawChance", 0.5, 0, 1);

        b.pop();

        b.comment(
            "Frost: a crop under open sky, with no lit campfire near, does not grow at or below 'frostC', and may die at or below 'hardFrostC'.",
            "Judged only at the moment the game was about to grow the crop. A roof, glass or a tree overhead is shelter."
        ).push("frost");

        FROST = b.define("enabled", false);
        FROST_C = b.defineInRange("frostC", -1.0, -50, 50);
        // By default hard frost sits 4 degrees below frost (-5 against -1); a crop between the two
        // only stops growing.
        HARD_FROST_C = b.defineInRange("hardFrostC", -5.0, -50, 50);
        FROST_KILL_CHANCE = b.comment("The chance a hard frost kills a crop each time it would have grown.")
            .defineInRange("killChance", 0.25, 0, 1);
        // Zero is allowed here, unlike the warmth ranges, which start at 1.
        FROST_FIRE_REACH = b.comment("A lit campfire within this many blocks keeps the frost off. 0 for none.")
            .defineInRange("fireReach", 4, 0, 8);

        b.pop();

        b.comment(
            "Stock left out under the sky in the cold is hurt a little and slowed, each on its own clock. Unshorn sheep and the hardy kinds are not."
        ).push("livestock");

        LIVESTOCK = b.define("enabled", false);
        LIVESTOCK_C = b.defineInRange("belowC", -2.0, -50, 50);
        // The floor of 20 ticks is one second; the ceiling of 24000 is one in-game day.
        LIVESTOCK_EVERY = b.comment("Ticks between one beast's reckonings (600 = thirty seconds).")
            .defineInRange("everyTicks", 600, 20, 24000);
        LIVESTOCK_DAMAGE = b.comment("Half-hearts each time.").defineInRange("damage", 1.0, 0, 20);
        // At the defaults, a beast at 10 health taking 1.0 every 600 ticks reaches the floor of
        // 2.0 after eight reckonings, four minutes.
        LIVESTOCK_FLOOR = b.comment("The cold never takes a beast below this health. 0 lets them die of it.")
            .defineInRange("floorHealth", 2.0, 0, 100);
        // The validator checks only that each entry is a string, so a mistyped id still loads; the
        // default list comes fresh from the supplier.
        LIVESTOCK_HARDY = b.defineListAllowEmpty(List.of("hardy"), () -> List.of(
            "minecraft:polar_bear", "minecraft:wolf", "minecraft:fox", "minecraft:goat",
            "minecraft:llama", "minecraft:trader_llama", "minecraft:rabbit"
        ), o -> o instanceof String);

        b.pop();

        b.comment(
            "Fog: damp, still air, thickest from dusk to an hour after dawn, on some days and not others. It shortens sight; it is never named or numbered."
        ).push("fog");

        FOG = b.define("enabled", false);
        // The share of days that can have fog at all.
        FOG_CHANCE = b.comment("The share of days that can have fog at all in any one place.").defineInRange("chance", 0.35, 0, 1);
        FOG_HUMIDITY = b.comment("No fog where the air is drier than this (0 to 1).").defineInRange("minHumidity", 0.5, 0, 1);
        FOG_MAX_WIND = b.comment("A wind of this many km/h clears it entirely.").defineInRange("maxWindKmh", 25.0, 1, 300);
        // If the midday value is a plain share, the defaults leave 0.85 × 0.2 = 0.17 at noon.
        FOG_DAY_SHARE = b.comment("How much of the night's fog is left at midday.").defineInRange("dayShare", 0.2, 0, 1);
        FOG_THICKEST = b.comment("The thickest it gets, 0 to 1. At 1 sight is cut to about sixteen blocks.")
            .defineInRange("thickest", 0.85, 0, 1);

        b.pop();

        b.comment(
            "Signs of the weather to come, read from the mod's own plan and shown only in the world: the sky at dusk and dawn, gusts,",
            "restless beasts, birds flying low. Nobody is told anything."
        ).push("signs");

        SIGNS = b.define("enabled", false);
        // The range of 1200 to 240000 ticks runs from one minute to ten days at twenty ticks a
        // second.
        SIGNS_HORIZON = b.comment("How far ahead a sign can show, in game ticks (24000 = a day).")
            .defineInRange("horizonTicks", 24000, 1200, 240000);
        SIGNS_ANIMALS_AT = b.comment("How plain the sign must be (0 to 1) before beasts and birds show it.")
            .defineInRange("animalsAt", 0.35, 0, 1);
        // Any string is accepted; no list of known traditions is checked here.
        SIGNS_READER_TRADITION = b.comment("Characters who know this auren-link tradition (or players tagged weder_reader) see signs sooner and plainer.")
            .define("readerTradition", "hedgecraft");
        // Both multipliers run from 1 to 4, so readers never see less than anyone else; as a
        // factor, 1.5 stretches the default horizon to 36000 ticks, a day and a half.
        SIGNS_READER_HORIZON = b.comment("How much further ahead they see.").defineInRange("readerHorizon", 1.5, 1, 4);
        SIGNS_READER_CLARITY = b.comment("How much plainer.").defineInRange("readerClarity", 1.5, 1, 4);

        b.pop();

        b.comment(
            "The Crown's almanac (auren_storms:almanac) prints a day's weather in Latin. It is never right. Off, its pages are blank."
        ).push("almanac");

        // The almanac section holds nothing but its switch.
        ALMANAC = b.define("enabled", false);

        b.pop();

        // Must come after the last pop, so that every section is closed when the builder turns all
        // definitions into the spec.
        SPEC = b.build();
    }

    /**
     * No instances; the class only holds the static spec and its handles.
     */
    private WederConfig() {}
}
