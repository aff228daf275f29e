/*
 * Declares the summer-melt settings: a switch, on by default, and a search depth from 1 to 48
 * blocks. Both sit under a "summerMelt" section of one Forge spec, built once in the static block.
 * The long builder comment is written into the config file above the section, as Forge does for
 * comments.
 */
package xyz.fennerix.storms.weder;

import net.minecraftforge.common.ForgeConfigSpec;

/** Settings for the summer melt, kept in {@value #FILE}. */
public final class SummerMeltConfig {
    private SummerMeltConfig() { }

    public static final String FILE = "weder-summermelt.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue DEPTH;

    static {
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("In the three summer months the thaw is thorough. The rest of the year it takes snow LAYERS from the top of a column,",
            "and a whole snow BLOCK only off natural ground, so that it never melts what somebody built. That leaves a blizzard's",
            "drifts lying all year on roofs, ore, cobbles and water, and snow under every eave and branch. With this on, in summer:",
            "  - a snow block at the top of a column goes whatever it lies on;",
            "  - snow layers and snow blocks under an overhang go too, down to `depth` blocks below the top of the column,",
            "    unless a full block sits directly on the snow block (snow packed inside a wall or a floor is left).",
            "It also melts anything a player has built out of snow blocks in the open. Land frozen all year is not touched.")
            .push("summerMelt");
        // On by default, unlike the snowfall switch in SnowfallConfig, so the two features are
        // enabled independently.
        ENABLED = b.define("enabled", true);
        // Counted in blocks below the top of each column, from 1 to 48; the default is 16.
        DEPTH = b
            .comment("How far below the top of each column to look.")
            .defineInRange("depth", 16, 1, 48);
        b.pop();
        SPEC = b.build();
    }
}
