/*
 * Declares the grow settings held in auren-grow.toml and builds their spec once, in the static
 * block: an enabled switch in the grow section and, in the plots section, the rules Plots.survey
 * applies plus how far a survey looks and how fast it reads chunks.
 */
package xyz.fennerix.villagers.grow;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Towns growing by themselves. OFF, and nothing yet builds by itself whatever
 * this says: so far there is only the survey (/burh staff grow survey), which
 * finds the plots a town would take and shows them to staff.
 */
public final class GrowConfig {
    public static final String FILE = "auren-grow.toml";
    public static final ForgeConfigSpec SPEC;

    /**
     * Defaults to false.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    /**
     * Each is read with get() where it is used, so a survey takes the values current at that
     * moment; the ranges below bound what the file may set.
     */
    public static final ForgeConfigSpec.IntValue SIZE, MARGIN, MAX_RISE, GAP,
            MIN_FROM_CENTRE, RADIUS, WANT, CHUNKS_PER_TICK;

    private GrowConfig() {}

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Towns growing by themselves. OFF, and nothing yet builds by itself whatever this says: so far there is only the",
                "survey (/burh staff grow survey), which finds the plots a town would take and shows them to staff.")
                .push("grow");
        ENABLED = b.define("enabled", false);
        b.pop();

        b.comment("What ground is fit to build on. A plot is a square; the ground across it and a margin round it must be nearly level.")
                .push("plots");
        // Grow.rules passes size, margin, maxRise, gap, minFromCentre and want straight into
        // Plots.Rules.
        SIZE = b.comment("A plot's side, in blocks.").defineInRange("size", 13, 5, 48);
        // Also read when a survey is queued, to size the square of columns it reads.
        MARGIN = b.comment("How far round a plot the ground must also be level (so a building does not stand against a bank).")
                .defineInRange("margin", 2, 0, 8);
        MAX_RISE = b.comment("The most the ground may rise across a plot and its margin. 2 is gentle; 4 takes hillsides, and they look it.")
                .defineInRange("maxRise", 2, 0, 12);
        GAP = b.comment("The lane left between two plots.").defineInRange("gap", 4, 0, 16);
        MIN_FROM_CENTRE = b.comment("No plot nearer the town's middle than this.")
                .defineInRange("minFromCentre", 16, 0, 128);
        // The default when the survey command is given no radius.
        RADIUS = b.comment("How far from the middle to look. This is the town's limit: beyond it, it does not grow.")
                .defineInRange("radius", 96, 16, 512);
        WANT = b.comment("How many plots to choose at a time.").defineInRange("want", 12, 1, 400);
        // Read every tick by Grow.tick; a chunk dropped unread still counts against it.
        CHUNKS_PER_TICK = b.comment("A survey reads land nobody is near, a few chunks a tick, so a wide one takes some seconds and never stalls the server.",
                        "A whole island 300 blocks out is about 1,500 chunks: twenty seconds at 4 a tick.")
                .defineInRange("chunksPerTick", 4, 1, 32);
        b.pop();

        // Built last, after every value is defined, so the spec holds them all.
        SPEC = b.build();
    }
}
