/*
 * Declares the care section of its own TOML file: an on switch that is off by default, a
 * restaurant menu of item ids, the count each menu item's larder is kept at, and whether the sick
 * are cured at once. All values are defined once in the static block and fixed into SPEC, which
 * the values are read through. FreightDemand also reads MENU and STOCK to report each restaurant's
 * shortfall.
 */
package xyz.fennerix.villagers.steward;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CareConfig {

    public static final String FILE = "auren-steward-care.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MENU;
    public static final ForgeConfigSpec.IntValue STOCK;
    public static final ForgeConfigSpec.BooleanValue CURE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("A town with no player behind it starves: a MineColonies restaurant serves only what a player has put on its menu, and a",
                "colonist with a restaurant will eat nothing else. Wulfstead's menu was empty, its people stood hungry at the tables, and the",
                "healer among them, so nobody was cured and nobody built. With this on, the steward (for its towns, while it is on) keeps every",
                "restaurant's menu set and its larder stocked, and cures the sick.").push("care");
        ENABLED = b.define("enabled", false);
        MENU = b.comment("What is on every restaurant's menu.")
                .defineList("menu", List.of("minecraft:bread", "minecraft:cooked_beef", "minecraft:baked_potato",
                        "minecraft:cooked_cod", "minecraft:cooked_chicken"), o -> o instanceof String s && s.contains(":"));
        // Kept between 1 and 512, default 48. FreightDemand reports max(0, this minus the count
        // present) as the shortfall, so with 48 and 30 present it reports 18.
        STOCK = b.comment("How many of each the larder is kept at.").defineInRange("stockOfEach", 48, 1, 512);
        CURE = b.comment("Cure the sick at once, without waiting on the healer and the hospital's medicines.").define("cureTheSick", true);
        b.pop();
        SPEC = b.build();
    }

    private CareConfig() {}
}
