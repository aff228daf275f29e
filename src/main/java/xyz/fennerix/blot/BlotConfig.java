/*
 * Declares the mod's common config in one static block. The switches and limits fall into the
 * sections rites, summoning, forge, oldFaith and otherworld. Each push is matched by a pop before
 * the next section starts, and SPEC is built last, after every value is defined. Every feature
 * switch defaults to false, so a fresh file leaves the whole mod dormant.
 */
package xyz.fennerix.blot;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common config for the whole mod; each layer is its own section.
 */
public final class BlotConfig {
    public static final String FILE = "auren-blot.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue RITES;
    public static final ForgeConfigSpec.IntValue KNEEL_TICKS;
    public static final ForgeConfigSpec.IntValue NOISE_SECONDS;

    public static final ForgeConfigSpec.BooleanValue SUMMONING;
    public static final ForgeConfigSpec.IntValue MAX_SUMMONS;
    public static final ForgeConfigSpec.BooleanValue FORGE;
    public static final ForgeConfigSpec.BooleanValue OLD_FAITH;

    public static final ForgeConfigSpec.BooleanValue STEPS;
    public static final ForgeConfigSpec.BooleanValue TOOLS;
    public static final ForgeConfigSpec.BooleanValue WARDS;
    public static final ForgeConfigSpec.BooleanValue WHEEL;
    public static final ForgeConfigSpec.BooleanValue FRAGMENT_LOOT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Rites built in the world: circles, offerings, conditions.")
                .push("rites");
        // Keys are relative to the pushed section, so this one is rites.enabled, and summoning has
        // its own enabled key.
        RITES = b.define("enabled", false);
        // Default 200 ticks, allowed from 40 to 1200.
        KNEEL_TICKS = b.comment("How long a rite is knelt for, in ticks.")
                .defineInRange("kneelTicks", 200, 40, 1200);
        // Measured in seconds, unlike kneelTicks; default 600, and 0 is allowed.
        NOISE_SECONDS = b.comment(
                        "How long a loud rite can be sensed after it is held.")
                .defineInRange("noiseSeconds", 600, 0, 7200);
        b.pop();

        b.comment("Summoning: familiars, shades, wights, echoes. Needs [rites].")
                .push("summoning");
        SUMMONING = b.define("enabled", false);
        // Default 12, allowed from 0 to 64.
        MAX_SUMMONS = b.comment(
                        "The most summoned things (shades, echoes) alive in the "
                                + "world at once. A hard cap.")
                .defineInRange("maxSummons", 12, 0, 64);
        b.pop();

        b.comment("Forge-rites: the unblooded's way.").push("forge");
        FORGE = b.define("enabled", false);
        b.pop();

        b.comment("The old faith of Sarru-kin: the First Water, the Seven "
                        + "Lights, the Naming of the Dead, the Unbinding.")
                .push("oldFaith");
        OLD_FAITH = b.define("enabled", false);
        b.pop();

        b.comment("Otherworld (Part II). Each off as shipped; each needs [rites].")
                .push("otherworld");
        // STEPS, TOOLS, WARDS, WHEEL and FRAGMENT_LOOT all live in the otherworld section, each
        // under its own key rather than an enabled flag.
        STEPS = b.comment(
                        "Rites as performances: steps checked as they happen, "
                                + "roles, grades (needs rites).")
                .define("steps", false);
        TOOLS = b.comment(
                        "Ritual tools: handbell, rite book, stang, bull-roarer, "
                                + "besom, knot cord, hag stone.")
                .define("tools", false);
        WARDS = b.comment(
                        "Ward-things: witch bottle, horseshoe, hag stone hung, "
                                + "salt lines.")
                .define("wards", false);
        WHEEL = b.comment(
                        "The wheel of the year: eight festivals, high tides on "
                                + "their nights.")
                .define("wheel", false);
        FRAGMENT_LOOT = b.comment(
                        "Fragments of the Otherworld rites in chest loot.")
                .define("fragmentLoot", false);
        b.pop();

        SPEC = b.build();
    }

    private BlotConfig() {}
}
