/*
 * Builds the Forge config spec for the ground caps (auren-caps.toml): the most item stacks one
 * chunk may hold on its ground. Sweep checks the cap between sweeps and removes the oldest
 * stacks above it.
 */
package xyz.fennerix.auren.sweep;

import net.minecraftforge.common.ForgeConfigSpec;

/** Caps on what may lie on the ground of one chunk. */
public final class CapsConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue ITEMS_PER_CHUNK;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Between sweeps, a chunk holding more item stacks on its ground than this loses the oldest ones above it.")
                .push("caps");
        ITEMS_PER_CHUNK = b.comment("0 turns the cap off.")
                .defineInRange("itemsPerChunk", 256, 0, 100_000);
        b.pop();
        SPEC = b.build();
    }

    private CapsConfig() {}
}
