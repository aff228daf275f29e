/*
 * Builds one ForgeConfigSpec with a TOML section per feature, each holding an enabled flag that
 * defaults to false, plus bounded numbers for household and travel. Other classes read the static
 * values live, booleans through on() so an unloaded config reads as off.
 */
package xyz.fennerix.year;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * One config: the eight customs and the other features as toggles, each off
 * by default and read live.
 */
public final class YearConfig {
    public static final String FILE = "auren-year.toml";

    /**
     * Assigned last in the static block, after every value below has been defined on the builder.
     */
    public static final ForgeConfigSpec SPEC;

    // ── The customs ──
    public static final ForgeConfigSpec.BooleanValue CUSTOMS;
    // ── Hearth & household ──
    public static final ForgeConfigSpec.BooleanValue HEARTH;
    public static final ForgeConfigSpec.BooleanValue HOUSEHOLD;
    /**
     * Capped at 64 blocks, so a single claim's reach stays bounded.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_RADIUS;
    public static final ForgeConfigSpec.BooleanValue GUESTRIGHT;
    // ── Food, ledgered ──
    public static final ForgeConfigSpec.BooleanValue LARDER;
    public static final ForgeConfigSpec.BooleanValue DIET;
    // ── Craft ──
    public static final ForgeConfigSpec.BooleanValue APPRENTICE;
    // ── Dignity of movement ──
    public static final ForgeConfigSpec.BooleanValue TRAVEL;
    /**
     * Per character per UTC day; 0 makes every detected teleport undone and home always refused.
     */
    public static final ForgeConfigSpec.IntValue TELEPORTS_PER_DAY;
    /**
     * Travel treats a single-tick move longer than this many blocks as a teleport, so ordinary
     * movement must stay below it.
     */
    public static final ForgeConfigSpec.IntValue JUMP_BLOCKS;
    /**
     * Gates both ferry boarding at a ferryman and the departure and arrival tick.
     */
    public static final ForgeConfigSpec.BooleanValue FERRIES;
    // ── Runes ──
    public static final ForgeConfigSpec.BooleanValue RUNES;
    // ── Phase F: funerals ──
    public static final ForgeConfigSpec.BooleanValue FUNERALS;
    public static final ForgeConfigSpec.BooleanValue RUNESTONES;
    // ── Phase C: sounds ──
    public static final ForgeConfigSpec.BooleanValue SOUNDS;

    static {
        // Each push and pop pair makes a TOML table, so keys read as customs.enabled,
        // household.radius, travel.perDay and so on.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("The eight customs of the folk year, each in its own month, each with an effect in the world.")
         .push("customs");
        CUSTOMS = b.define("enabled", false);
        b.pop();

        b.comment("Cold Sweat's hearth as home: fed (fuel above nothing) or cold; used by its keeper, it is where they wake.")
         .push("hearth");
        HEARTH = b.define("enabled", false);
        b.pop();

        b.comment("A roofed longhouse with a fed hearth, a bed and a door within 8 blocks is a household claim.",
                  "A claim NEVER blocks anyone: breaking or taking in it is recorded for the law (auren-dom).")
         .push("household");
        HOUSEHOLD = b.define("enabled", false);
        // Out-of-range values in the file are corrected to the default 16 when the config loads.
        CLAIM_RADIUS = b.defineInRange("radius", 16, 4, 64);
        b.pop();

        b.comment("Eating at someone's hearth makes you their guest for the year; harm to a guest counts double under the law.")
         .push("guestright");
        GUESTRIGHT = b.define("enabled", false);
        b.pop();

        b.comment("Fresh food spoils by real time, the season and the cold; salted, smoked, dried, fermented or cellared food lasts.")
         .push("larder");
        LARDER = b.define("enabled", false);
        b.pop();

        b.comment("Variety matters more than quantity: five kinds among the last ten foods feed a third better; one kind three times running, a third worse.")
         .push("diet");
        DIET = b.define("enabled", false);
        b.pop();

        b.comment("Trades: a character's own trade learns half again as fast; working beside a master doubles it; masters give a maker's mark.")
         .push("apprentice");
        APPRENTICE = b.define("enabled", false);
        b.pop();

        b.comment("One teleport a day per character (home hearth or a waystone); every other teleport by a non-operator is undone.",
                  "Never on or to the Holm. A teleport is any move of more than jumpBlocks in one tick that this mod did not make.")
         .push("travel");
        TRAVEL = b.define("enabled", false);
        // Default 1, range 0 to 10; read at each check, so it is never cached in Travel.
        TELEPORTS_PER_DAY = b.defineInRange("perDay", 1, 0, 10);
        // Default 48, range 16 to 1024, compared against straight-line distance each tick.
        JUMP_BLOCKS = b.defineInRange("jumpBlocks", 48, 16, 1024);
        b.pop();

        b.comment("Timetabled ferries between islands (config/auren-year/ferries.json); board at a ferryman.")
         .push("ferries");
        FERRIES = b.define("enabled", false);
        b.pop();

        b.comment("Runes: six folk runes cut into tools and armour at the anvil with a rune stave (one to an item). Folk craft draws nothing from the lines.")
         .push("runes");
        RUNES = b.define("enabled", false);
        b.pop();

        b.comment("Funerals (Phase F): sneak-use a set grave marker with a shovel (mound), flint and steel (pyre) or a boat by water (ship).")
         .push("funerals");
        FUNERALS = b.define("enabled", false);
        b.pop();

        b.comment("Runestones (Phase F): a runestone carved once from a book's first page; kept on the site and in the Chronicle.")
         .push("runestones");
        RUNESTONES = b.define("enabled", false);
        b.pop();

        b.comment("The sound pass (Phase C): a hall's murmur by a lit hearth under a roof, a boat's creak, the Crown's bell at noon near a pump,",
                  "a lyre by a fire on a feast night when folk are gathered.")
         .push("sounds");
        SOUNDS = b.define("enabled", false);
        b.pop();

        // build() must come after every define, since values defined later would not belong to
        // SPEC.
        SPEC = b.build();
    }

    private YearConfig() {}

    /** Live read: reading a spec value before the config is loaded throws — treat that as OFF. */
    public static boolean on(ForgeConfigSpec.BooleanValue v) {
        try {
            // Only the IllegalStateException thrown before loading is mapped to false; any other
            // exception propagates to the caller.
            return v.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
