/*
 * Declares the desert section of its own TOML file: a list of town names, empty by default, whose
 * stonework is built in the desert manner. is answers by exact, case-sensitive membership in the
 * current list, so a listed name must match the town's configured name letter for letter.
 */
package xyz.fennerix.villagers.steward;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** The towns whose stonework is built in the desert manner. */
public final class DesertConfig {

    public static final String FILE = "auren-steward-desert.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TOWNS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The stonework (auren-steward-works.toml) faces a town's bare banks. For the towns named here it builds in the manner of the",
                "river kingdoms: mud brick on a cut sandstone footing, a smooth sandstone coping, blue glazed brick and carved sandstone for",
                "the rune stones, warm ochre lights in the footing, and lanterns on sandstone posts; and sand and terracotta banks count as bare.")
                .push("desert");
        TOWNS = b.comment("Town names, as in auren-steward.toml's towns.")
                .defineList("towns", List.of(), o -> o instanceof String s && !s.isBlank());
        b.pop();
        SPEC = b.build();
    }

    private DesertConfig() {}

    public static boolean is(String town) {
        // Reads the config value on every call rather than caching it, and compares with equals,
        // so "wulfstead" does not match "Wulfstead".
        return TOWNS.get().contains(town);
    }
}
