/*
 * Declares the Forge config spec for stonework and road lamps in one static block. Every value
 * sits under the stonework section between push and pop, and SPEC is built last so that it holds
 * all of them. Each value's range is enforced by the spec, and Stonework reads the current values
 * on every use.
 */
package xyz.fennerix.villagers.steward;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The steward's works: settings for facing the town's banks in dressed stone and for
 * its road lamps.
 *
 * <p>Stonework is <em>off</em> by default.
 */
public final class WorksConfig {

    public static final String FILE = "auren-steward-works.toml";

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue LAMPS;
    /**
     * At 0, only the building box itself counts; road nearness is a fixed three blocks in
     * Stonework and does not use this value.
     */
    public static final ForgeConfigSpec.IntValue NEAR;
    /**
     * The lower bound of 2 means a run of a single block is never faced.
     */
    public static final ForgeConfigSpec.IntValue MIN_HIGH;
    /**
     * Bounds how many columns one Stonework.step call looks at; the range keeps at least 4.
     */
    public static final ForgeConfigSpec.IntValue PER_TICK;
    /**
     * Used as a floorMod divisor in Stonework; its lower bound of 3 keeps it positive, as do the
     * bounds of EMBER_EVERY and LAMP_EVERY.
     */
    public static final ForgeConfigSpec.IntValue RUNE_EVERY;
    public static final ForgeConfigSpec.IntValue EMBER_EVERY;
    /**
     * Divisor for the lamp hash: with 23, a column qualifies when its hash modulo 23 is 0.
     */
    public static final ForgeConfigSpec.IntValue LAMP_EVERY;
    public static final ForgeConfigSpec.IntValue REST_MINUTES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Stonework: a town of iron and the forge. Where the town's ground stands as a bare bank of earth or stone (a terrace cut for a",
                "building, a road's cutting, a steep ledge between houses), the steward faces it with dark dressed stone: a footing, courses of",
                "deepslate brick, a capping course under the turf, and at measured steps along it a rune stone with an iron-bound stone over it and",
                "an ember glowing at its foot. Only bare earth and stone in the face of a bank is changed, only near the town's buildings and",
                "roads, never inside a building, and the turf on top is left.").push("stonework");
        ENABLED = b.define("enabled", false);
        NEAR = b.comment("How near a building of the town a bank must be to be faced, in blocks. (Banks beside the town's roads always are.)")
                .defineInRange("near", 10, 0, 48);
        MIN_HIGH = b.comment("A bank lower than this is left as it is.").defineInRange("minHigh", 2, 2, 8);
        RUNE_EVERY = b.comment("A rune stone every this many blocks along a wall.").defineInRange("runeEvery", 7, 3, 32);
        EMBER_EVERY = b.comment("An ember (a glowing block in the footing) every this many blocks along a wall.")
                .defineInRange("emberEvery", 13, 3, 64);
        LAMPS = b.comment("Iron lanterns on stone posts beside the roads.").define("roadLamps", true);
        LAMP_EVERY = b.comment("About one lamp in this many blocks of road side.").defineInRange("lampEvery", 23, 6, 96);
        PER_TICK = b.comment("Columns of ground looked at each tick. The town is gone over once, slowly, then again after the rest below.")
                .defineInRange("columnsPerTick", 48, 4, 400);
        REST_MINUTES = b.comment("Minutes between one going-over of the town and the next.").defineInRange("restMinutes", 10, 1, 240);
        b.pop();
        SPEC = b.build();
    }

    private WorksConfig() {}
}
