/*
 * Builds the Forge config spec for the Otherworld in one static initializer. It has a switches
 * section of boolean flags, each stored with the names of the switches it needs, then lines and
 * wyrd sections of numeric and string tunables. Switches are defined through sw, which fills
 * SWITCHES and PREREQUISITES in definition order. Ow reads both maps to decide whether a switch is
 * on and to check the prerequisite graph. SPEC is built only after every value is defined, and Ow
 * guards reads made before the file is loaded with SPEC.isLoaded.
 */
package xyz.fennerix.auren.otherworld;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Otherworld (Part II) config: every switch, the tunables, and the prerequisite graph.
 *
 * <p>Switches are grouped by theme ({@code lines.*}, {@code wyrd.*}, {@code gods.*}).
 */
public final class OtherworldConfig {

    /** The config file name. */
    public static final String FILE = "auren-otherworld.toml";

    /**
     * Assigned once, at the end of the static block, after every define call has been made on the
     * same builder.
     */
    public static final ForgeConfigSpec SPEC;

    /** Every switch by name, and the switches each one needs. A switch counts as off if any of its
     *  prerequisites is off. */
    public static final Map<String, ForgeConfigSpec.BooleanValue> SWITCHES = new LinkedHashMap<>();
    /**
     * Has an entry for every switch, calm_world included with an empty list, so Ow.validate visits
     * each one; the lists come from List.of.
     */
    public static final Map<String, List<String>> PREREQUISITES = new LinkedHashMap<>();

    // ---- Sync ----
    public static final ForgeConfigSpec.IntValue SYNC_RADIUS;

    // ---- Lines ----
    /** Most motes a client may add in one tick, before its own reduced-effects cap. */
    public static final ForgeConfigSpec.IntValue MOTE_BUDGET;
    /** Below this health a line is "dying": grey motes, out-of-tune hum, no aurora. */
    public static final ForgeConfigSpec.DoubleValue DYING_BELOW;
    /** At this much stain the motes recoil from a character, never told. */
    public static final ForgeConfigSpec.DoubleValue RECOIL_STAIN;
    /** How close to a knot still counts as at it. */
    public static final ForgeConfigSpec.DoubleValue KNOT_REACH;
    /** Where to write the line layer for the map; empty for nowhere. */
    public static final ForgeConfigSpec.ConfigValue<String> MAP_FILE;

    // ---- Weather of the Wyrd ----
    /** How much each part moves a tide, each from 0 to 1. */
    public static final ForgeConfigSpec.DoubleValue TIDE_MOON;
    /**
     * TIDE_SEASON and TIDE_DRIFT share the 0 to 1 range of TIDE_MOON; the defaults are 0.35, 0.25
     * and 0.15.
     */
    public static final ForgeConfigSpec.DoubleValue TIDE_SEASON;
    public static final ForgeConfigSpec.DoubleValue TIDE_DRIFT;
    /** How often a line surges / ebbs, in hundredths of an event per in-game day per line, and for how many minutes. */
    public static final ForgeConfigSpec.IntValue SURGE_PER_DAY;
    /**
     * SURGE_MINUTES and EBB_MINUTES are defined without a builder comment, so their file entries
     * carry none; both stay between 1 and 30.
     */
    public static final ForgeConfigSpec.IntValue SURGE_MINUTES;
    public static final ForgeConfigSpec.IntValue EBB_PER_DAY;
    public static final ForgeConfigSpec.IntValue EBB_MINUTES;
    /** Most omens one player is shown in a day. */
    public static final ForgeConfigSpec.IntValue OMENS_PER_DAY;
    /** Wild working chances in a surge, at a knot and on a botch, in percent. */
    public static final ForgeConfigSpec.IntValue WILD_CHANCE_SURGE;
    /**
     * Each chance is held between 0 and 100 by its range; the defaults are 100 in a surge, 20 at a
     * knot and 50 on a botch.
     */
    public static final ForgeConfigSpec.IntValue WILD_CHANCE_KNOT;
    public static final ForgeConfigSpec.IntValue WILD_CHANCE_BOTCH;
    /** How far a knot's best ritual spot can drift. */
    public static final ForgeConfigSpec.IntValue DRIFT_BLOCKS;
    // ---- Line creatures ----
    /** Percent more line creatures at high tide. Read by auren-wiht. */
    public static final ForgeConfigSpec.IntValue HIGH_TIDE_CREATURE_BONUS;

    static {
        // One builder serves the whole file; each push below is paired with a pop, so the
        // switches, lines and wyrd sections stay separate.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The switches section stays open until the pop after calm_world, so every sw call lands
        // inside it.
        b.comment("The Otherworld (Part II). Every switch is off as shipped. A switch whose"
                + " prerequisite is off counts as off.").push("switches");

        // lines.*
        sw(b, "lines.sync", "Send each player the lines near them (needed for everything below).");
        // Each switch lists only its direct needs: lines.senses needs lines.visuals, which needs
        // lines.sync, so turning lines.sync off turns both off through the recursion in Ow.on.
        sw(b, "lines.visuals", "The run of motes, the ground leaning, the aurora, dying lines.", "lines.sync");
        sw(b, "lines.sound", "The hum, the House tone, the heartbeat on stepping onto a strong line.", "lines.sync");
        sw(b, "lines.knots", "Knots: where lines cross or end. Stronger visuals and ritual weight.", "lines.sync");
        sw(b, "lines.stones", "Standing stones glow within a line's reach and ring when struck.", "lines.sync");
        sw(b, "lines.wells", "Holy wells and clouties.", "lines.sync");
        sw(b, "lines.hazel", "The hazel rod.", "lines.sync");
        sw(b, "lines.flowers", "Line-flowers grow only within a line's reach.", "lines.sync");
        sw(b, "lines.senses", "The twelve peoples feel the lines differently (races.json line_sense).", "lines.visuals");
        sw(b, "lines.recoil", "The motes recoil from a heavily stained character (never explained).", "lines.visuals");
        sw(b, "lines.map", "Export lines, knots, health and tide for BlueMap and the site.", "lines.sync");

        // wyrd.* ---- the weather
        sw(b, "wyrd.tides", "Tides on every line: moon, season and a slow drift.", "lines.sync");
        sw(b, "wyrd.surges", "Lines surge now and then.", "wyrd.tides");
        sw(b, "wyrd.ebbs", "Lines go still now and then.", "wyrd.tides");
        sw(b, "wyrd.wild", "Wild workings: side effects for magic in a surge, at a knot, or on a botch.",
                "wyrd.tides");
        sw(b, "wyrd.omens", "Omens shown to one player when something real is near.", "wyrd.tides");
        // The only switch with two needs, so it is on only when wyrd.tides and lines.knots are
        // both on.
        sw(b, "wyrd.drift", "A knot's best ritual spot wanders a few blocks each tide.", "wyrd.tides",
                "lines.knots");

        // gods.*
        sw(b, "gods.crown_bodies", "Crown gods take their true form when the last tether falls.", "lines.sync");
        sw(b, "gods.crown_petitions", "Crown gods can be petitioned at a siphon.", "gods.crown_bodies");

        // Defined directly rather than through sw, so its file key keeps its own name. Ow.on
        // consults it for every name starting with wyrd., outside the prerequisite graph.
        SWITCHES.put("calm_world", b
                .comment("Master: on turns every wyrd.* switch off and touches nothing else.")
                .define("calm_world", false));
        PREREQUISITES.put("calm_world", List.of());
        b.pop();

        // The tunables live in their own sections and are not in SWITCHES, so Ow never looks them
        // up.
        b.push("lines");
        SYNC_RADIUS = b.comment("Lines within this many blocks of a player are sent to them.")
                .defineInRange("syncRadius", 768, 128, 4096);
        MOTE_BUDGET = b.comment("Most motes the client may add per tick (before its own reduced-effects cap).")
                .defineInRange("moteBudget", 24, 1, 200);
        DYING_BELOW = b.comment("A line below this health is dying: grey motes, out-of-tune hum, no aurora.")
                .defineInRange("dyingBelow", 0.3, 0.0, 1.0);
        RECOIL_STAIN = b.comment("Stain at which the motes recoil from a character.")
                .defineInRange("recoilStain", 200.0, 1.0, 1_000_000_000.0);
        KNOT_REACH = b.comment("Blocks round a knot that count as 'at the knot'.")
                .defineInRange("knotReach", 12.0, 2.0, 64.0);
        // The default is the empty string, which the builder comment defines as writing nowhere.
        MAP_FILE = b.comment("lines.map: where to write the line layer (BlueMap web root's auren/lines.json). Empty: nowhere.")
                .define("mapFile", "");
        b.pop();

        b.push("wyrd");
        TIDE_MOON = b.comment("How much the moon moves a tide (0..1).").defineInRange("tideMoon", 0.35, 0.0, 1.0);
        TIDE_SEASON = b.comment("How much the season moves a tide (0..1).").defineInRange("tideSeason", 0.25, 0.0, 1.0);
        TIDE_DRIFT = b.comment("Most the random drift moves a tide (0..1).").defineInRange("tideDrift", 0.15, 0.0, 1.0);
        // Counted in hundredths: the default 40 expects 0.4 surges per line per in-game day, and
        // the maximum of 1000 expects ten.
        SURGE_PER_DAY = b.comment("Expected surges per line per in-game day, in hundredths (100 = one a day).")
                .defineInRange("surgesPerDay", 40, 0, 1000);
        SURGE_MINUTES = b.defineInRange("surgeMinutes", 4, 1, 30);
        EBB_PER_DAY = b.comment("Expected ebbs per line per in-game day, in hundredths.")
                .defineInRange("ebbsPerDay", 25, 0, 1000);
        EBB_MINUTES = b.defineInRange("ebbMinutes", 5, 1, 30);
        OMENS_PER_DAY = b.comment("Most omens one player may be shown per in-game day.")
                .defineInRange("omensPerDay", 2, 0, 20);
        WILD_CHANCE_SURGE = b.comment("Percent chance a working rolls on the wild table during a surge.")
                .defineInRange("wildChanceSurge", 100, 0, 100);
        WILD_CHANCE_KNOT = b.comment("Percent chance a working at a knot rolls on the wild table.")
                .defineInRange("wildChanceKnot", 20, 0, 100);
        WILD_CHANCE_BOTCH = b.comment("Percent chance a botched working rolls on the wild table.")
                .defineInRange("wildChanceBotch", 50, 0, 100);
        // No builder comment, so the file entry is bare; the key knotDriftBlocks differs from the
        // field name, range 0 to 32, default 6.
        DRIFT_BLOCKS = b.defineInRange("knotDriftBlocks", 6, 0, 32);
        HIGH_TIDE_CREATURE_BONUS = b.comment("Percent more line creatures at high tide (read by auren-wiht).")
                .defineInRange("highTideCreatureBonus", 50, 0, 400);
        b.pop();

        // Built only after the last pop, so the spec covers every value defined above.
        SPEC = b.build();
    }

    /**
     * Defines one boolean switch, default false, in the current section and records its needs. For
     * example, a call naming wyrd.surges with need wyrd.tides writes the key wyrd_surges in the
     * file and maps wyrd.surges to [wyrd.tides]. A repeated name would overwrite both map entries.
     */
    static void sw(ForgeConfigSpec.Builder b, String name, String comment, String... needs) {
        SWITCHES.put(name, b.comment(comment).define(name.replace('.', '_'), false));
        PREREQUISITES.put(name, List.of(needs));
    }

    private OtherworldConfig() {}
}
