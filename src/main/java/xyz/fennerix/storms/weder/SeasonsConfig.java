/*
 * Builds the Forge config spec for the season features: clock lengths, a harder winter, which land
 * stays frozen, the spring thaw, catch-up clearing of loaded chunks, the summer rule and the first
 * frost of autumn. Each section is pushed, filled and popped in turn, and every handle is assigned
 * exactly once in the static block before SPEC is built. Every section has its own "enabled" key,
 * off by default. The same key names repeat across sections and stay distinct only through their
 * section path.
 */
package xyz.fennerix.storms.weder;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SeasonsConfig {

    public static final String FILE = "weder-seasons.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue CLOCK;

    /**
     * Lengths are in real days for a whole season. The defaults make a year of 4.5 × 3 + 9 = 22.5
     * real days, which at 72 game days per real day is 1620 game days.
     */
    public static final ForgeConfigSpec.DoubleValue SPRING_DAYS;
    public static final ForgeConfigSpec.DoubleValue SUMMER_DAYS;
    public static final ForgeConfigSpec.DoubleValue AUTUMN_DAYS;
    public static final ForgeConfigSpec.DoubleValue WINTER_DAYS;

    public static final ForgeConfigSpec.BooleanValue WINTER;
    public static final ForgeConfigSpec.DoubleValue  WINTER_DEPTH_C;
    public static final ForgeConfigSpec.DoubleValue  WINTER_SHOULDER;
    public static final ForgeConfigSpec.DoubleValue  WINTER_STORMS;
    public static final ForgeConfigSpec.DoubleValue  BLIZZARD_FOG;
    public static final ForgeConfigSpec.DoubleValue  BLIZZARD_KMH;
    public static final ForgeConfigSpec.DoubleValue  BLIZZARD_UNDER_ROOF;

    public static final ForgeConfigSpec.BooleanValue THAW;
    public static final ForgeConfigSpec.DoubleValue  THAW_OVER;
    public static final ForgeConfigSpec.IntValue     THAW_CHUNKS;
    public static final ForgeConfigSpec.IntValue     THAW_RADIUS;

    public static final ForgeConfigSpec.BooleanValue CATCH_UP;
    public static final ForgeConfigSpec.IntValue     CATCH_UP_CHUNKS;
    public static final ForgeConfigSpec.IntValue     CATCH_UP_QUEUE;

    public static final ForgeConfigSpec.BooleanValue SUMMER;
    public static final ForgeConfigSpec.IntValue     SUMMER_CHUNKS;

    public static final ForgeConfigSpec.BooleanValue FIRST_FROST;
    public static final ForgeConfigSpec.DoubleValue  FROST_SHARE;
    public static final ForgeConfigSpec.IntValue     FROST_FROM, FROST_UNTIL;
    public static final ForgeConfigSpec.IntValue     FROST_CHUNKS;

    public static final ForgeConfigSpec.IntValue SNOWLINE;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FROZEN_BIOMES;
    public static final ForgeConfigSpec.DoubleValue FROZEN_BELOW;

    static {
        var b = new ForgeConfigSpec.Builder();

        // A comment given just before push documents the section header, and one given just before
        // a define documents that key.
        b.comment(
                "The season clock. Serene Seasons has one length for every sub-season; with this on, Weder slows or quickens its clock",
                "season by season, so each season lasts what is written here. The sub-seasons stay in their order and nothing else",
                "about Serene Seasons changes; turned off again, its clock simply runs at its own pace from where it is.",
                "Each number is how long that whole season (its three sub-seasons) lasts in REAL days, with the server up and the day turning.",
                "One real day is 72 days in the game. Serene Seasons' own sub_season_duration no longer sets the length, only the grain."
        ).push("clock");
        CLOCK         = b.define("enabled", false);
        // The lower bound of 0.01 keeps every season length above zero.
        SPRING_DAYS   = b.defineInRange("springRealDays", 4.5, 0.01, 120.0);
        SUMMER_DAYS   = b.defineInRange("summerRealDays", 4.5, 0.01, 120.0);
        AUTUMN_DAYS   = b.defineInRange("autumnRealDays", 4.5, 0.01, 120.0);
        WINTER_DAYS   = b.comment("Winter is the long season: twice the others as shipped.")
                         .defineInRange("winterRealDays", 9.0, 0.01, 120.0);
        b.pop();

        b.comment(
                "A harder winter: deeper cold (through Cold Sweat), more of the season's storms, and blizzards that shorten sight."
        ).push("winter");
        WINTER        = b.define("enabled", false);
        // With the defaults, midwinter is 5 °C colder and early and late winter are 5 × 0.6 = 3 °C
        // colder.
        WINTER_DEPTH_C  = b.comment("Degrees C taken off what everybody feels in midwinter, on top of Cold Sweat's own winter.")
                           .defineInRange("depthC", 5.0, 0.0, 40.0);
        WINTER_SHOULDER = b.comment("The share of that in early and late winter.").defineInRange("shoulderShare", 0.6, 0.0, 1.0);
        WINTER_STORMS = b.comment("Winter's snowstorms, severe storms and cold snaps per day are multiplied by this.",
                                  "(A longer winter already has more of them: the rates are per day.)")
                         .defineInRange("stormWeight", 1.5, 0.0, 5.0);
        // The range stops at 1, the thickest air. The text gives 0 as the value for no blizzards
        // at all.
        BLIZZARD_FOG  = b.comment("How thick the air is under a storm that is snowing, in wind: 0 (clear) to 1 (sight cut to about sixteen blocks). 0 for no blizzards.")
                         .defineInRange("blizzardFog", 0.8, 0.0, 1.0);
        BLIZZARD_KMH  = b.comment("The wind at which falling snow is a full blizzard. Below it the air thins in proportion.")
                         .defineInRange("blizzardWindKmh", 40.0, 1.0, 300.0);
        BLIZZARD_UNDER_ROOF = b.comment("The share of it seen from under a roof.").defineInRange("blizzardUnderRoof", 0.3, 0.0, 1.0);
        b.pop();

        b.comment(
                "Where the thaw, the catch-up and the summer rule never reach: land that is frozen all year."
        ).push("frozen");
        // The list lives at frozen.biomes, and its default comes from the supplier. The validator
        // accepts only String elements, and an empty list is allowed.
        FROZEN_BIOMES = b.comment("Biome ids that stay frozen whatever the season.")
                         .defineListAllowEmpty(List.of("biomes"), () -> List.of(
                                 "minecraft:frozen_ocean", "minecraft:deep_frozen_ocean", "minecraft:frozen_river",
                                 "minecraft:ice_spikes", "minecraft:frozen_peaks", "minecraft:jagged_peaks",
                                 "minecraft:snowy_slopes", "minecraft:grove"), o -> o instanceof String);
        // -10 is also the floor of the range, so no lower value can be set.
        FROZEN_BELOW  = b.comment("And any biome whose own temperature is below this (0.15 is where the game itself snows). -10 for none but the list.")
                         .defineInRange("belowTemperature", 0.15, -10.0, 2.0);
        // The range from -64 to 320 covers the overworld's build height. The default line sits at
        // 180.
        SNOWLINE      = b.comment("And anything at or above this height.").defineInRange("snowline", 180, -64, 320);
        b.pop();

        b.comment(
                "The thaw. From the first day of spring, snow layers and plain ice under open sky near players go, a few more columns each day,",
                "and all of them after 'overGameDays' (or by mid spring, if that comes first); for the rest of early and mid spring",
                "anything that falls again goes too.",
                "Packed ice, blue ice, snow blocks, powder snow and anything under a roof are never touched.",
                "Plain ice is plain ice whoever put it there: build with packed or blue ice."
        ).push("thaw");
        THAW        = b.define("enabled", false);
        // One game day is 20 real minutes, so the default of 5 is 100 minutes.
        THAW_OVER   = b.comment("How many days of the game the thaw takes from the first morning of spring (5 is an hour and forty minutes).")
                       .defineInRange("overGameDays", 5.0, 0.1, 400.0);
        THAW_CHUNKS = b.comment("Chunks looked over per tick, all players together. Each is 256 height reads, and block reads only where something is frozen.")
                       .defineInRange("chunksPerTick", 2, 1, 32);
        // With the defaults, (2 × 8 + 1)² = 289 chunks at 2 a tick gives about 145 ticks, a little
        // over seven seconds, per pass.
        THAW_RADIUS = b.comment("How far from each player, in chunks. The thaw goes round this square once every (2 x radius + 1) squared / chunksPerTick ticks.")
                       .defineInRange("radiusChunks", 8, 1, 16);
        b.pop();

        b.comment(
                "Catch-up: a chunk that loads in late spring, summer or early autumn is cleared of the last winter's snow layers and plain ice,",
                "whether or not anybody was there for the thaw."
        ).push("catchUp");
        CATCH_UP        = b.define("enabled", false);
        CATCH_UP_CHUNKS = b.comment("Chunks cleared per tick.").defineInRange("chunksPerTick", 4, 1, 64);
        // At the default 4 chunks a tick, a full queue of 4096 takes 1024 ticks, about 51 seconds,
        // to drain.
        CATCH_UP_QUEUE  = b.comment("The most chunks that may wait their turn. Past this the oldest are let go (the thaw or the summer rule meets them later).")
                           .defineInRange("queue", 4096, 64, 65536);
        b.pop();

        b.comment(
                "The summer rule: in the three sub-seasons of summer, no snow layer and no plain ice lasts under open sky. Whatever lays or freezes it,",
                "it is gone the next time the rule comes round."
        ).push("summer");
        SUMMER        = b.define("enabled", false);
        // This rule uses the thaw's radius. With the default radius of 8 at one chunk a tick, a
        // pass takes 289 ticks, about 14.5 seconds.
        SUMMER_CHUNKS = b.comment("Chunks looked over per tick, within the thaw's radius of each player.").defineInRange("chunksPerTick", 1, 1, 32);
        b.pop();

        b.comment(
                "First frost: in late autumn, between the small hours and the morning, a thin rime (one layer of snow) lies on open ground;",
                "the day takes it off again. There is more of it each night until winter."
        ).push("firstFrost");
        FIRST_FROST = b.define("enabled", false);
        FROST_SHARE = b.comment("The share of open ground rimed on the last night of autumn.").defineInRange("share", 0.35, 0.0, 1.0);
        // The defaults put fromTime (21000) after untilTime (2000), so the shipped window crosses
        // the wrap from 23999 back to 0. That makes it 5000 ticks long.
        FROST_FROM  = b.comment("The time of day it starts to form (0 to 23999; 21000 is three hours before dawn).")
                       .defineInRange("fromTime", 21000, 0, 23999);
        FROST_UNTIL = b.comment("The time of day it starts to go.").defineInRange("untilTime", 2000, 0, 23999);
        FROST_CHUNKS = b.comment("Chunks looked over per tick while it forms or goes.").defineInRange("chunksPerTick", 2, 1, 32);
        b.pop();

        // SPEC is built only after the last pop, so every pushed section is closed.
        SPEC = b.build();
    }

    private SeasonsConfig() {}
}
