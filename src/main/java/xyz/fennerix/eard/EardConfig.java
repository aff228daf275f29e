/*
 * Declares the Forge config spec for the auren-eard.toml file. Every feature except the Stone-line
 * has its own section whose enabled toggle defaults to false, so all of them start off. The static
 * block builds the spec section by section, and each push is matched by a pop before the next
 * section begins. SPEC is built only after every value is defined, and the public value handles
 * are what the rest of the code reads through get().
 */
package xyz.fennerix.eard;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class EardConfig {
    public static final String FILE = "auren-eard.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue KINDS;
    public static final ForgeConfigSpec.BooleanValue BOND;
    public static final ForgeConfigSpec.BooleanValue GRAVES;
    public static final ForgeConfigSpec.BooleanValue SEALS;
    public static final ForgeConfigSpec.BooleanValue MENDING;
    public static final ForgeConfigSpec.BooleanValue MAP;

    public static final ForgeConfigSpec.DoubleValue PUMPED_CAP;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> STONE_LINE;
    public static final ForgeConfigSpec.IntValue STONE_REACH;

    public static final ForgeConfigSpec.IntValue MEND_RADIUS;
    public static final ForgeConfigSpec.IntValue MEND_DAYS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Kinds of line: Crown lines pumped down to a cap while their pump-works stands; "
                        + "places that are rich, cursed or forsaken.")
                .push("kinds");
        KINDS = b.define("enabled", false);
        // The cap is a strength fraction between 0 and 1. Land applies it with Math.min to pumped
        // Crown lines.
        PUMPED_CAP = b.comment("The most strength a pumped Crown line can give.")
                .defineInRange("pumpedCap", 0.35, 0.0, 1.0);
        b.pop();

        b.comment("The hidden Stone-line under Brigantis. Full strength, never drawn down, "
                        + "never marked, never named by anything.",
                "Its path is yours to set: points as \"x,z\". Empty: there is no such line.")
                .push("stoneLine");
        // Each point must look like "x,z" with optional minus signs and spaces around the comma,
        // for example "-120, 45". This guarantees that Land.load can split on the comma and parse
        // both halves.
        STONE_LINE = b.defineList("points", List.of(),
                o -> o instanceof String s && s.matches("-?\\d+\\s*,\\s*-?\\d+"));
        // Reach is in blocks. Land.stoneCloseness fades from 1 on the line to 0 at this distance.
        STONE_REACH = b.defineInRange("reach", 160, 16, 1024);
        b.pop();

        b.comment("Land bond: grows over real days of living on a place.").push("bond");
        BOND = b.define("enabled", false);
        b.pop();

        b.comment("A grave on its House's land is an ancestor shrine.").push("graves");
        GRAVES = b.define("enabled", false);
        b.pop();

        b.comment("The seven seals of Sarru-kin and their health.").push("seals");
        SEALS = b.define("enabled", false);
        b.pop();

        b.comment("Mending: what breaking a pump-works gives back to the land around it.").push("mending");
        MENDING = b.define("enabled", false);
        // The Mending radius is a block distance, limited to 16 through 1024.
        MEND_RADIUS = b.defineInRange("radius", 192, 16, 1024);
        MEND_DAYS = b.comment("Real days the healing lasts.").defineInRange("days", 7, 1, 60);
        b.pop();

        b.comment("Write world/data/auren_eard_map.json for the web map every five minutes. "
                        + "The hidden line is never written.")
                .push("map");
        MAP = b.define("enabled", false);
        b.pop();

        // SPEC must be built last: any value defined after build() would not be part of it.
        SPEC = b.build();
    }

    private EardConfig() {}
}
