/*
 * Builds one Forge config spec under a "snowfall" section and exposes each setting as a static
 * value. Snowfall calls get() on these at each use, so no setting is copied into Snowfall's own
 * fields.
 */
package xyz.fennerix.storms.weder;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Settings for {@link Snowfall}, kept in {@value #FILE}.
 */
public final class SnowfallConfig {
    private SnowfallConfig() { }

    public static final String FILE = "weder-snowfall.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue MAX_LAYERS;
    public static final ForgeConfigSpec.IntValue CHUNKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue RADIUS;
    public static final ForgeConfigSpec.IntValue QUEUE;
    public static final ForgeConfigSpec.DoubleValue SNOW_BELOW_C;
    public static final ForgeConfigSpec.DoubleValue LAYERS_PER_MINUTE;
    public static final ForgeConfigSpec.DoubleValue THAW_C;
    public static final ForgeConfigSpec.DoubleValue MELT_PER_MINUTE;

    static {
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Where the weather has been snowing, there is snow, whether or not anybody was there to see it fall.",
            "The server keeps one number for each 256-block square of the map (a ledger: how much has fallen and not yet melted),",
            "fed by the storms and by the cells that are still only simulated, and the ground is brought to it a chunk at a time,",
            "when a chunk loads and round each player. Only the top of each column is touched; nothing under a roof.")
            .push("snowfall");
        // Off by default; while off, Snowfall ignores chunk loads and empties its queues each
        // tick.
        ENABLED = b.define("enabled", false);
        MAX_LAYERS = b
            .comment("The deepest it lays (snow layers, 1 to 8).")
            .defineInRange("maxLayers", 2, 1, 8);
        // The range allows snowBelowC above thawC; then thawing is checked first in Snowfall.work
        // and wins. With the defaults 0.5 and 2.0, air between them leaves lying snow as it is.
        SNOW_BELOW_C = b
            .comment("What falls is snow where the air is at or below this.")
            .defineInRange("snowBelowC", 0.5, -50, 20);
        // Each round of Snowfall.work adds half of this per storm: the default 0.25 becomes 0.125
        // a round.
        LAYERS_PER_MINUTE = b
            .comment("How fast it builds under something that is snowing, in layers a real minute.")
            .defineInRange("layersPerMinute", 0.25, 0.01, 10);
        THAW_C = b
            .comment("Lying snow goes where the air is above this.")
            .defineInRange("thawC", 2.0, -50, 30);
        MELT_PER_MINUTE = b
            .comment("How fast it goes then, in layers a real minute.")
            .defineInRange("meltPerMinute", 0.1, 0.01, 10);
        // 0 is allowed: the ledger still runs, but no chunk is passed by the tick. Up to half,
        // rounded up, goes to freshly loaded chunks.
        CHUNKS_PER_TICK = b
            .comment("Chunks brought to the ledger each tick, shared among the players (256 height reads a chunk).")
            .defineInRange("chunksPerTick", 2, 0, 16);
        // Radius 6 means a 13 by 13 area, 169 chunks per player, both in the tick's round and in
        // Snowfall.sweep.
        RADIUS = b
            .comment("How far round each player, in chunks.")
            .defineInRange("radius", 6, 1, 12);
        // Also caps the arrival queue: loads that arrive while it is this full are dropped.
        QUEUE = b
            .comment("Chunks that may wait their turn after loading; beyond it the oldest is let go (the round each player gets to it).")
            .defineInRange("queue", 2048, 64, 20000);
        b.pop();
        SPEC = b.build();
    }
}
