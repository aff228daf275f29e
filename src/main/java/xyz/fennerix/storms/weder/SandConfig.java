/*
 * Builds the Forge config spec for clearing sand drifts, all under one "sand" section, and exposes
 * each setting as a static handle. SPEC and every handle are assigned once in the static block, so
 * the spec is complete as soon as the class loads.
 */
package xyz.fennerix.storms.weder;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SandConfig {

    public static final String FILE = "weder-sand.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;

    public static final ForgeConfigSpec.IntValue CHUNKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue RADIUS;
    public static final ForgeConfigSpec.DoubleValue SHARE;

    static {
        var b = new ForgeConfigSpec.Builder();

        b.comment(
                "A sandstorm leaves drifts of sand lying on the ground. With this on they do not lie for ever: round each",
                "player the drifts lose a layer here and a layer there until they are gone, except while a sandstorm is overhead.",
                "Only the top of each column is touched, so sand that blew in under a roof stays until it is swept out."
        ).push("sand");

        ENABLED = b.define("enabled", false);
        // With the defaults, a radius of 6 around one player reaches up to 13 by 13 = 169 chunks,
        // which is 169 ticks at one chunk a tick and close to the eight seconds above. At 0.05 a
        // column loses a layer about once in twenty turns.
        SHARE   = b.comment("The share of drifted columns that lose a layer each time a chunk's turn comes (with the defaults a chunk's turn",
                        "comes about every eight seconds for one player, so a full drift of eight layers is gone in about twenty minutes).")
                .defineInRange("sharePerTurn", 0.05, 0.001, 1.0);
        CHUNKS_PER_TICK = b.comment("Chunks looked at each tick, shared among the players (256 height reads a chunk).")
                .defineInRange("chunksPerTick", 1, 0, 16);
        RADIUS  = b.comment("How far round each player, in chunks.").defineInRange("radius", 6, 1, 12);
        b.pop();

        SPEC = b.build();
    }

    private SandConfig() {}
}
