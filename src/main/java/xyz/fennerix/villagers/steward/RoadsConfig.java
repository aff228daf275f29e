/*
 * Declares the roads section of a separate TOML file: whether the steward lays roads between a
 * town's buildings and its hall, how many seconds lie between two road passes (one building each
 * pass), and how far past the door and its nearest road cell the way search may wander. All values
 * are defined once in the static block and fixed into SPEC.
 */
package xyz.fennerix.villagers.steward;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RoadsConfig {

    public static final String FILE = "auren-steward-roads.toml";
    public static final ForgeConfigSpec SPEC;

    /** Lay roads at all. */
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    /** Seconds between two road passes. */
    public static final ForgeConfigSpec.IntValue SECONDS;

    /** How far, in blocks, the way search may go past the box spanned by a door and the road it joins. */
    public static final ForgeConfigSpec.IntValue REACH;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Roads: each pass joins one more of a steward town's buildings to the town hall, by a graded road from the building's",
                "door to the nearest cell of the town's roads, going round buildings, water and the railway's ground.").push("roads");
        ENABLED = b.comment("Lay roads in steward towns.").define("enabled", false);
        SECONDS = b.comment("Seconds between two road passes; each pass lays at most one road a town.")
                .defineInRange("seconds", 120, 1, 86400);
        REACH = b.comment("How far the way may bend out past the straight box between a door and the road it joins, in blocks.")
                .defineInRange("reach", 16, 0, 128);
        b.pop();
        SPEC = b.build();
    }

    private RoadsConfig() {}
}
