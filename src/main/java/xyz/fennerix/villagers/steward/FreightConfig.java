/*
 * Declares the freight section of its own TOML file: a master switch and a list of enrolled colony
 * ids, both off or empty by default. physical combines the two through SupplyPolicy.physical.
 * FreightDemand uses that answer to choose which colonies to report and to turn the creative
 * supply flags off for enrolled colonies.
 */
package xyz.fennerix.villagers.steward;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FreightConfig {
    public static final String FILE = "auren-freight.toml";
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> COLONY_IDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Physical freight pilots. Enable only after the owner certifies rail/unloading, warehouse/couriers, builders, food and medicine buffers.",
            "Enrolled colonies receive NO spawned request supplies, restaurant refills, instant cures or free building pastes.",
            "Existing MineColonies production, warehouse stocks and couriers remain authoritative. No automatic fallback gives goods.")
            .push("freight");
        ENABLED = b.define("enabled", false);
        COLONY_IDS = b.comment("Stable MineColonies colony IDs, not display names. No wildcards. Off and empty by default.")
            .defineList("colonyIds", List.of(), o -> o instanceof Integer id && id > 0);
        b.pop(); SPEC = b.build();
    }
    private FreightConfig() {}
    /**
     * Reads both values on every call; which combination of switch and list counts as physical is
     * decided entirely in SupplyPolicy.
     */
    public static boolean physical(int colonyId) { return SupplyPolicy.physical(ENABLED.get(), COLONY_IDS.get(), colonyId); }
}
