/*
 * Declares the ground section of a separate TOML file for building on slopes. It holds whether
 * ground standing above a plot's level is cleared as well as hollows being filled, and how deep a
 * hollow may be filled. Both values are defined once in the static block and fixed into SPEC.
 */
package xyz.fennerix.villagers.steward;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CityConfig {

    public static final String FILE = "auren-steward-city.toml";
    public static final ForgeConfigSpec SPEC;

    /** Cut the ground down to the plot's level, not only fill it up. */
    public static final ForgeConfigSpec.BooleanValue TERRACE;

    /** The deepest hollow under a plot that is filled; the larger of this and auren-steward.toml's maxFill is used. */
    public static final ForgeConfigSpec.IntValue DEEP_FILL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Building on hillsides. The plan (the web app's /praesidium/towns) decides how steep a plot may be; these only let the steward",
                "do what a steep plot needs.").push("ground");
        TERRACE = b.comment("Cut the ground down to the plot's level as well as filling it up to it: whatever stands above the plot's level on the plot",
                "(earth, stone, trees) is cleared before building, which with the fill makes a level terrace.").define("terrace", false);
        DEEP_FILL = b.comment("The deepest hollow under a plot that is filled with earth. auren-steward.toml's maxFill stops at 8; the larger of the two is used.")
                .defineInRange("deepFill", 4, 0, 16);
        b.pop();
        SPEC = b.build();
    }

    private CityConfig() {}
}
