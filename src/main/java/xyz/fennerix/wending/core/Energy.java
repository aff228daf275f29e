/*
 * Tables of energy units for Flame and Water workings: what a lantern of each tier holds, what a
 * water source gives, what each fuel item and each lit source is worth when drawn on.
 */
package xyz.fennerix.wending.core;

import java.util.Map;

public final class Energy {
    /** Lantern capacity by tier. */
    public static final Map<String, Integer> LANTERNS = Map.of("horn", 16, "brass", 32, "solith", 64);

    /** Water units from a carried bucket and from a source block. */
    public static final Map<String, Integer> WATER_SOURCES = Map.of("bucket", 4, "block", 2);

    /** Flame units one item is worth, by item id. */
    public static final Map<String, Integer> FUEL_ITEMS = Map.of(
            "minecraft:coal", 8, "minecraft:charcoal", 8, "minecraft:coal_block", 72,
            "minecraft:blaze_rod", 12, "minecraft:blaze_powder", 6, "minecraft:stick", 1,
            "minecraft:lava_bucket", 100);

    /** Flame units one lit source is worth. */
    public static final Map<String, Integer> LIT_SOURCES = Map.of("torch", 1, "campfire", 4, "fire", 2,
            "lava", 8, "furnace", 16);

    private Energy() {}
}
