/*
 * Builds the COMMON config spec once in a static block; callers read the returned handles at each
 * use, so no value is cached here.
 */
package xyz.fennerix.wund;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Auren Wund configuration. Mod config TYPE COMMON (auren-wund.toml).
 */
final public class WundConfig {

    private WundConfig() {
    }

    public static final String FILE = "auren-wund.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue WOUNDS;
    public static final ForgeConfigSpec.IntValue BLEED_SECONDS;
    public static final ForgeConfigSpec.IntValue RISE_HEALTH;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXCLUDED;

    static {
        var b = new ForgeConfigSpec.Builder();

        b.comment("A killing blow downs a player instead: they crawl and bleed out over bleedSeconds unless someone heals them",
                        "(a bandage or a healing potion), carries them (sneak-use), or finishes them (sneak-strike). Finished or bled out,",
                        "they die as in vanilla, UNLESS the death is permanent: the player consented on the site, or a trial ordered it",
                        "(asked of the site). A permanent death is written by the site and the heir is offered.")
                .push("wounds");

        WOUNDS = b.define("enabled", false);
        // Bleed length in seconds, 10 to 1800 with a default of 120; Wounds multiplies it by 1000
        // for the deadline and the bar.
        BLEED_SECONDS = b.defineInRange("bleedSeconds", 120, 10, 1800);
        RISE_HEALTH = b.defineInRange("riseHealth", 4, 1, 20);

        EXCLUDED = b.comment("Dimensions where a killing blow kills as in vanilla.")
                .defineList("excludedDimensions", List.of("auren_underwake:underwake"), o -> o instanceof String);

        b.pop();
        SPEC = b.build();
    }

    /** Are wounds on? Off whenever the config is not loaded. Consulted at the event. */
    public static boolean on() {
        // Forge throws IllegalStateException when a value is read before the config is loaded;
        // catching it makes every handler treat wounds as off.
        try {
            return WOUNDS.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
