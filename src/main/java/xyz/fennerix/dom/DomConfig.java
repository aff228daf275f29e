/*
 * Builds the single ForgeConfigSpec for auren-dom.toml in a static block, one pushed section per
 * module. Each section holds an "enabled" switch that defaults to false, plus any bounded numbers
 * or string lists that module uses. Callers read switches through on(), which turns an unloaded
 * config into "off" rather than an exception.
 */
package xyz.fennerix.dom;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Every module in this mod is off until its switch is turned on here. */
public final class DomConfig {
    /**
     * AurenDom registers the config under its own literal rather than this constant.
     */
    public static final String FILE = "auren-dom.toml";
    public static final ForgeConfigSpec SPEC;

    // Crown law
    public static final ForgeConfigSpec.BooleanValue CRIMES;
    public static final ForgeConfigSpec.BooleanValue FETTERS;
    public static final ForgeConfigSpec.BooleanValue SENTENCES;
    // The Thing
    public static final ForgeConfigSpec.BooleanValue THING;
    // Oaths
    public static final ForgeConfigSpec.BooleanValue OATHS;
    // The Holm
    public static final ForgeConfigSpec.BooleanValue HOLM;
    // Crown engines
    public static final ForgeConfigSpec.BooleanValue ENGINES;
    public static final ForgeConfigSpec.BooleanValue WRITS;
    public static final ForgeConfigSpec.BooleanValue PUMPS;
    public static final ForgeConfigSpec.BooleanValue DISMANTLING;

    /**
     * Each value is clamped to the range given in its defineInRange call. For example,
     * cooldownSeconds defaults to 300 (five minutes) and accepts 10 to 86400 (one day).
     */
    public static final ForgeConfigSpec.IntValue WITNESS_RANGE;
    public static final ForgeConfigSpec.IntValue CRIME_COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.IntValue RING_RADIUS;
    public static final ForgeConfigSpec.IntValue ENGINE_RADIUS;
    public static final ForgeConfigSpec.IntValue WEAR_PER_HOUR;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PUMP_BLOCKS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SMITH_TRADES;

    static {
        // A comment() set before push() attaches to that section. Every push() needs its pop()
        // before the next section, or the following keys would nest inside the previous section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Crown law: an attack on another player outside the Holm (or on it outside a war or a duel) is recorded and the",
                        "attacker made wanted. PvP is never blocked. Trespass and taking in a household claim are crimes too (auren-year).")
                .push("crimes");
        CRIMES = b.define("enabled", false);
        WITNESS_RANGE = b.defineInRange("witnessRange", 24, 4, 128);
        // The comment set here attaches only to the next define, cooldownSeconds, not to
        // witnessRange above it.
        CRIME_COOLDOWN_SECONDS = b
                .comment("One record per attacker and victim in this time: a fight is one crime, not one per blow.")
                .defineInRange("cooldownSeconds", 300, 10, 86400);
        b.pop();

        b.comment("Fetters: a wanted character who is downed or yields (sneaks) can be fettered; the bounty is paid on the spot.")
                .push("fetters");
        FETTERS = b.define("enabled", false);
        b.pop();

        b.comment("Sentences enforced in the game: the stocks (held at the island's stocks) and exile (turned back at the shore).")
                .push("sentences");
        SENTENCES = b.define("enabled", false);
        b.pop();

        b.comment("The Thing: rings, the lawspeaker reading cases, votes cast in the ring (10 points each, the site's setting).")
                .push("thing");
        THING = b.define("enabled", false);
        RING_RADIUS = b.defineInRange("ringRadius", 12, 4, 64);
        b.pop();

        b.comment("Oaths sworn on an oath ring at a fed hearth or in a Thing ring, with their witnesses.").push("oaths");
        OATHS = b.define("enabled", false);
        b.pop();

        b.comment("The Holm: fighting is lawful there only in a sanctioned war on its day, a holmgang or a champions' fight;",
                        "the meeting islet is neutral (a blow there outside a duel is the worst crime on the Holm). Off: the Holm is ordinary land.")
                .push("holm");
        HOLM = b.define("enabled", false);
        b.pop();

        b.comment("Crown engines (gameplan 8): the blocks in config/auren-dom/engines.json are registered when placed, draw Wylm from the",
                        "line they stand on every minute, fail crops and wear home bonds near them, and are reported to the site.")
                .push("engines");
        ENGINES = b.define("enabled", false);
        ENGINE_RADIUS = b.comment("Crops this near a running engine may fail.").defineInRange("radius", 16, 4, 64);
        // The range allows 0, which keeps engines running with no home-bond wear at all.
        WEAR_PER_HOUR = b.comment("Home-bond points (auren-eard) worn each real hour on a 256-block square holding a running engine.")
                .defineInRange("wearPerHour", 1, 0, 20);
        b.pop();

        b.comment("Every Crown engine needs a writ (granted on the site). One placed without a writ, or a part the character learned",
                        "by dismantling, is the crime unlicensed_engine. Placing is never blocked.").push("writs");
        WRITS = b.define("enabled", false);
        b.pop();

        b.comment("Breaking a pump is the worst Crown crime (pump_breaking).").push("pumps");
        PUMPS = b.define("enabled", false);
        // An empty list is accepted. The validator checks each element, so a non-string entry is
        // rejected.
        PUMP_BLOCKS = b.defineListAllowEmpty("blocks", List.of("auren:siphon"), o -> o instanceof String);
        b.pop();

        b.comment("A smith who breaks a Crown engine somebody else placed learns its part (a Crown schematic, recorded on the site)",
                        "and may then fit that part without a writ; taking a Crown machine apart is the crime dismantling.")
                .push("dismantling");
        DISMANTLING = b.define("enabled", false);
        // The default trades are three names; an empty list is also allowed.
        SMITH_TRADES = b.defineListAllowEmpty("trades", List.of("Smith", "Shipwright", "Carpenter"),
                o -> o instanceof String);
        b.pop();

        // Built only after every section is popped; all the final fields above are assigned
        // exactly once before this point.
        SPEC = b.build();
    }

    private DomConfig() {}

    /**
     * Reading a value before the config file is loaded throws IllegalStateException; catching it
     * makes every module count as off until then.
     */
    public static boolean on(ForgeConfigSpec.BooleanValue v) {
        try {
            return v.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
