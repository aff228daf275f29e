/*
 * The five Kinds of matter and what an item weighs within its Kind. Weights are in hundredths of a
 * measure. output turns a weight of input into whole units of an output after the configured
 * loss, rounding down. excluded names items that never take a Kind and can never be given away
 * as matter: coin and currency, and the host's one-of-a-kind items.
 */
package xyz.fennerix.wending.core;

import java.util.Set;

public final class Matter {
    public enum Kind { Stone, Ore, Wood, Flesh, Glass }

    /** An item's Kind and its weight in hundredths of a measure. */
    public record Entry(Kind kind, long weight) {
        public Entry {
            if (weight < 1) throw new IllegalArgumentException("weight must be positive");
        }
    }

    /** Items that are locked out of every Kind, whatever the data says. */
    private static final Set<String> LOCKED = Set.of("minecraft:bedrock", "minecraft:barrier",
            "minecraft:command_block", "minecraft:structure_block", "minecraft:dragon_egg",
            "minecraft:nether_star", "minecraft:elytra", "minecraft:emerald", "minecraft:emerald_block");

    /** Coin of any mod (an id naming a coin or currency) and the locked items above. */
    public static boolean excluded(String itemId) {
        String path = itemId.substring(itemId.indexOf(':') + 1);
        return LOCKED.contains(itemId) || path.contains("coin") || path.contains("currency");
    }

    /** Whole output units: floor(inWeight × (1 − loss) / unitWeight), 0 for a non-positive unit. */
    public static long output(long inWeight, long unitWeight, double loss) {
        if (unitWeight < 1 || inWeight < 1) return 0;
        return (long) Math.floor(inWeight * (1.0 - loss) / unitWeight + 1e-9);
    }

    private Matter() {}
}
