/*
 * Builds the Forge config spec for weder-day.toml with one "day" section. It holds a switch, off
 * by default, and the real minutes of daylight and of night. Each length is limited to 1 through
 * 1440 minutes and defaults to 90 and 30. The static block fills every final field, so they are
 * set before the class is first used.
 */
package xyz.fennerix.storms.weder;

import net.minecraftforge.common.ForgeConfigSpec;

/** weder-day.toml: the length of daylight and night in real minutes. */
public final class DayConfig {

    public static final String FILE = "weder-day.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue DAYLIGHT_MINUTES;
    public static final ForgeConfigSpec.DoubleValue NIGHT_MINUTES;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.comment("The length of the day. The game's own day is 20 real minutes: about 14 of light"
                        + " (dawn and dusk included) and 8 of dark.",
                "With this on, the sun is slowed (or hurried) so that each part takes the minutes given here.",
                "Only the sun, the moon and what follows them change: mobs and beds, Cold Sweat's day and"
                        + " night, villagers' hours, the first frost.",
                "Crops, furnaces, storms and everything else that counts ticks go on at the pace they always had.",
                "The seasons keep their length in real days ([clock] in weder-seasons.toml): a longer day"
                        + " means fewer days in a season.").push("day");
        // Off by default, so the game's own day runs unless a server turns this on.
        ENABLED = b.define("enabled", false);
        DAYLIGHT_MINUTES = b.comment("Real minutes from first light to last (the game's ticks 23000 to 13000).")
                .defineInRange("daylightRealMinutes", 90.0, 1.0, 24.0 * 60.0);
        NIGHT_MINUTES = b.comment("Real minutes of night (ticks 13000 to 23000).")
                .defineInRange("nightRealMinutes", 30.0, 1.0, 24.0 * 60.0);
        // The section is closed before build, so the three values stay under the day section.
        b.pop();
        SPEC = b.build();
    }

    private DayConfig() {}
}
