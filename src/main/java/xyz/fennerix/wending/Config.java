/*
 * Builds one ForgeConfigSpec in a static initializer and exposes each setting as a public static
 * handle that other code reads while running. Feature switches are stored by name in FEATURES and
 * all default to false. on() is the single gate for them: it takes a test override from
 * TEST_SWITCHES if one is present, otherwise the configured switch, and then requires every
 * prerequisite listed in PREREQUISITES to pass the same test, recursively. Tuning values sit at
 * the top level and in the awakening and god sections, with god powers nested one level deeper.
 * STRICT is made from the finished spec, so it is created last.
 */
package xyz.fennerix.wending;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The staff's control surface. Every feature defaults off; toggling one here
 * is how a system goes live on the server.
 */
public final class Config {

    /**
     * Assigned only by b.build() at the end of the static block. Every handle below comes from the
     * same builder and belongs to this spec.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Initialised here rather than in the static block because Java runs static initialisers in
     * textual order, and the block puts into this map. LinkedHashMap keeps the order of the
     * feature list, so iterating it matches the order of the features section.
     */
    public static final Map<String, ForgeConfigSpec.BooleanValue> FEATURES = new LinkedHashMap<>();
    public static final ForgeConfigSpec.IntValue STONE_CAP;
    public static final ForgeConfigSpec.IntValue RATIO;
    public static final ForgeConfigSpec.IntValue LICENCE_RANK;
    public static final ForgeConfigSpec.IntValue HUD_X;
    public static final ForgeConfigSpec.IntValue HUD_Y;
    /**
     * Each entry is name:weight, with a weight of 1 to 99. For example, "mana_scar:4" passes,
     * while "leg:0" and "leg:100" fail the pattern. The pattern accepts eight names, but the
     * default lists only four of them.
     */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> TOLL_WEIGHTS;
    public static final ForgeConfigSpec.DoubleValue REGEN;
    public static final ForgeConfigSpec.DoubleValue BLOOD_COST;
    public static final ForgeConfigSpec.DoubleValue LOSS;
    public static final ForgeConfigSpec.DoubleValue BOTCH;
    public static final ForgeConfigSpec.DoubleValue BOTCH_PER_MODIFIER;
    public static final ForgeConfigSpec.DoubleValue STRANGE;
    public static final ForgeConfigSpec.DoubleValue COPY_ERROR;
    public static final ForgeConfigSpec.IntValue EXPERIMENT_COOLDOWN;
    public static final ForgeConfigSpec.IntValue RING_COOLDOWN;
    public static final ForgeConfigSpec.IntValue ARENA_SCALE_CAP;
    public static final ForgeConfigSpec.IntValue FUEL_RANGE;
    public static final ForgeConfigSpec.IntValue CHARACTER_YEAR_DAYS;
    /**
     * Checked by the same name:weight pattern as tollWeights, and its default gives a weight to
     * all eight names.
     */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> ROAD_TOLL_WEIGHTS;
    /**
     * Each entry is namespace:path, and the path may be empty or end in a slash. So
     * "auren_wending:chests/" covers every table whose name starts with it.
     */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> FRAGMENT_TABLES;

    public static final ForgeConfigSpec.DoubleValue GOD_HEALTH;
    public static final ForgeConfigSpec.DoubleValue GOD_KNOCKBACK;
    public static final ForgeConfigSpec.DoubleValue GOD_FLY_SPEED;
    public static final ForgeConfigSpec.DoubleValue GOD_SOAR;
    public static final ForgeConfigSpec.DoubleValue GOD_ELYTRA;
    public static final ForgeConfigSpec.BooleanValue GOD_FLIGHT;
    public static final ForgeConfigSpec.BooleanValue GOD_INFINITE;
    public static final ForgeConfigSpec.BooleanValue GOD_AURA;
    public static final ForgeConfigSpec.BooleanValue GOD_BARE_HAND;
    public static final ForgeConfigSpec.IntValue GOD_MINING_COOLDOWN;
    public static final ForgeConfigSpec.DoubleValue GOD_SCALE;
    public static final ForgeConfigSpec.DoubleValue GOD_WARD_WEAK;
    public static final ForgeConfigSpec.DoubleValue GOD_STAR_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue GOD_VEIL_INVISIBLE;
    public static final ForgeConfigSpec.BooleanValue GOD_LIGHTNING;
    public static final ForgeConfigSpec.BooleanValue GOD_POWERS_HARM_PLAYERS;
    public static final ForgeConfigSpec.IntValue GOD_WARD_RADIUS;
    public static final ForgeConfigSpec.IntValue GOD_WARD_SECONDS;
    public static final ForgeConfigSpec.IntValue GOD_WARD_COOLDOWN;
    public static final ForgeConfigSpec.IntValue GOD_STAR_RADIUS;
    public static final ForgeConfigSpec.IntValue GOD_STAR_COOLDOWN;
    public static final ForgeConfigSpec.IntValue GOD_GROWTH_RADIUS;
    public static final ForgeConfigSpec.IntValue GOD_GROWTH_COOLDOWN;
    public static final ForgeConfigSpec.ConfigValue<String> GOD_AURA_COLOUR;
    /**
     * Each entry is namespace:effect:amplifier with a single-digit amplifier, so 0 to 9.
     * "minecraft:strength:1" passes and "minecraft:strength:10" is rejected.
     */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> GOD_EFFECTS;

    /**
     * What each system needs first — gating is structural, so enabling a
     * downstream switch before its prerequisite has no visible effect.
     */
    public static final Map<String, java.util.List<String>> PREREQUISITES = Map.ofEntries(
            Map.entry("grammar", java.util.List.of("powers", "skills", "mana")),
            Map.entry("fuel", java.util.List.of("grammar")),
            Map.entry("book", java.util.List.of("rings", "mana")),
            Map.entry("experiments", java.util.List.of("book", "grammar")),
            Map.entry("scribe", java.util.List.of("book")),
            Map.entry("library", java.util.List.of("book")),
            Map.entry("fragments", java.util.List.of("book")),
            Map.entry("silence", java.util.List.of("book", "cinematics")),
            Map.entry("road_toll", java.util.List.of("silence", "forbidden")),
            Map.entry("road_witness", java.util.List.of("silence")),
            Map.entry("road_crown", java.util.List.of("silence", "wyrdstones")),
            Map.entry("awakening", java.util.List.of("silence", "grammar")),
            Map.entry("weave", java.util.List.of("awakening")),
            Map.entry("brasswork", java.util.List.of("silence")),
            Map.entry("relics", java.util.List.of("bosses")),
            Map.entry("lesser_foes", java.util.List.of("bosses")),
            Map.entry("boss_vharuk", java.util.List.of("bosses")),
            Map.entry("boss_mother", java.util.List.of("bosses")),
            Map.entry("boss_ignis", java.util.List.of("bosses")),
            Map.entry("boss_archivist", java.util.List.of("bosses")),
            Map.entry("boss_wyrdwright", java.util.List.of("bosses")),
            Map.entry("boss_odravan", java.util.List.of("bosses")),
            Map.entry("unremembered", java.util.List.of("bosses", "road_witness")),
            Map.entry("bosses", java.util.List.of("cinematics")));

    /**
     * Per-system overrides laid over the server's real toggles. Never
     * persisted.
     */
    public static final Map<String, Boolean> TEST_SWITCHES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The key must be a name registered in FEATURES unless it has a test override; otherwise
     * FEATURES.get returns null and the .get() call throws NullPointerException. Recursion follows
     * PREREQUISITES, so that map must stay acyclic or this call never ends.
     */
    public static boolean on(String key) {
        // An override wins in both directions: a forced false turns off a switch the config has
        // on, and a forced true turns on one the config leaves off. Prerequisites are still
        // checked, each through its own override or switch.
        Boolean forced = TEST_SWITCHES.get(key);
        boolean value = forced != null ? forced : FEATURES.get(key).get();
        // Returns before walking the prerequisites, so a switched-off system never looks at its
        // dependencies.
        if (!value) return false;
        // Example: on("fuel") with fuel, grammar, powers and skills on but mana off. Fuel needs
        // grammar, grammar needs powers, skills and mana, and mana fails, so grammar returns false
        // and then fuel does. A key with no entry, such as mana, needs only its own switch.
        for (String needed : PREREQUISITES.getOrDefault(key, java.util.List.of())) {
            if (!on(needed)) return false;
        }
        return true;
    }

    /**
     * Built from SPEC, so it can only be assigned after b.build() at the end of the static block.
     */
    public static final StrictSpec STRICT;

    static {
        // Each define call takes its path from the sections pushed at that moment. So the switches
        // land under features, wyrdstoneCap through tollWeights sit at the top level, and the
        // ward, star and growth settings land under god.powers. Every push needs its matching pop.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("features");
        // Every name used in PREREQUISITES, as a key or as a prerequisite, appears in this list.
        // on() relies on that when it looks prerequisites up in FEATURES, so a new prerequisite
        // must be added here too.
        for (String feature : java.util.List.of(
                "mana", "rings", "effects", "skills", "powers", "brands", "wyrdstones",
                "forbidden", "blood", "oldRites", "siteSync", "licensing", "admin",
                "grammar", "fuel", "book", "experiments", "scribe", "library",
                "fragments", "cinematics", "silence", "road_toll", "road_witness",
                "road_crown", "awakening", "weave", "brasswork",
                "bosses", "relics", "lesser_foes",
                "boss_vharuk", "boss_mother", "boss_ignis",
                "boss_archivist", "boss_wyrdwright", "boss_odravan",
                "unremembered", "chronicle", "god")) {
            FEATURES.put(feature, b.comment("Disabled until explicitly enabled by staff.")
                    .define(feature, false));
        }
        b.pop();

        STONE_CAP = b.defineInRange("wyrdstoneCap", 3, 1, 100);
        RATIO = b.defineInRange("crossKindRatio", 2000, 100, 1_000_000);
        LICENCE_RANK = b.defineInRange("licenceRank", 3, 0, 16);
        REGEN = b.defineInRange("manaPerSecond", 1.0, 0.0, 100.0);
        BLOOD_COST = b.defineInRange("bloodCostMultiplier", 1.5, 1.0, 100.0);
        LOSS = b.defineInRange("matterLoss", 0.1, 0.01, 0.9);
        HUD_X = b.defineInRange("hudOffsetX", 0, -1000, 1000);
        HUD_Y = b.defineInRange("hudOffsetY", 0, -1000, 1000);
        TOLL_WEIGHTS = b.defineList("tollWeights",
                java.util.List.of("offhand:3", "sense:3", "mana_scar:4", "stained_name:2"),
                o -> o instanceof String s
                        && s.matches("(offhand|sense|mana_scar|stained_name|arm_main|leg|years|memory):[1-9][0-9]?"));
        // Everything from botchChance to fragmentTables is read under the awakening section until
        // the pop that follows fragmentTables.
        b.push("awakening");
        BOTCH = b.comment("Chance an experiment botches (small Toll).")
                .defineInRange("botchChance", 0.04, 0.0, 0.5);
        BOTCH_PER_MODIFIER = b.defineInRange("botchPerModifier", 0.03, 0.0, 0.2);
        STRANGE = b.comment("Chance an experiment turns up a Strange formula.")
                .defineInRange("strangeChance", 0.03, 0.0, 0.5);
        COPY_ERROR = b.comment("Chance a Scribe's Desk copy smudges one glyph.")
                .defineInRange("copyErrorChance", 0.08, 0.0, 0.5);
        EXPERIMENT_COOLDOWN = b.comment("Seconds between a character's experiments.")
                .defineInRange("experimentCooldown", 10, 1, 3600);
        RING_COOLDOWN = b.comment("Seconds between experiments at the same ring.")
                .defineInRange("ringCooldown", 6, 1, 3600);
        ARENA_SCALE_CAP = b.comment("Boss health/damage scale stops growing at this many players.")
                .defineInRange("arenaScaleCap", 6, 1, 20);
        FUEL_RANGE = b.comment("Blocks searched (cube half-size) for lit sources, only when a Flame formula is cast.")
                .defineInRange("fuelRange", 5, 1, 8);
        CHARACTER_YEAR_DAYS = b.comment("Real days in a character year (patron hunches, Keyhole).")
                .defineInRange("characterYearDays", 28, 1, 365);
        ROAD_TOLL_WEIGHTS = b.defineList("roadTollWeights",
                java.util.List.of("offhand:3", "arm_main:2", "leg:3", "sense:3", "mana_scar:4", "stained_name:2", "years:2", "memory:3"),
                o -> o instanceof String s && s.matches("(offhand|arm_main|leg|sense|mana_scar|stained_name|years|memory):[1-9][0-9]?"));
        FRAGMENT_TABLES = b.comment("Loot tables (prefix match) that may hold Fragment pages.")
                .defineList("fragmentTables",
                        java.util.List.of("auren_underwake:chests/", "auren_wending:chests/",
                                "minecraft:chests/ancient_city",
                                "minecraft:chests/stronghold_library",
                                "minecraft:chests/ruined_portal"),
                        o -> o instanceof String s && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]*"));
        b.pop();

        b.push("god");
        GOD_HEALTH = b.comment("Extra max health for a god, in half-hearts (40 = +20 hearts).")
                .defineInRange("extraHealth", 40.0, 0.0, 1000.0);
        GOD_KNOCKBACK = b.comment("Extra knockback resistance (1.0 = immovable).")
                .defineInRange("knockbackResistance", 0.6, 0.0, 1.0);
        GOD_FLIGHT = b.comment("Creative-style flight in survival.").define("flight", true);
        GOD_FLY_SPEED = b.comment("Flight speed as a multiple of creative flight (1.0 = creative).")
                .defineInRange("flightSpeed", 2.0, 1.0, 5.0);
        GOD_SOAR = b.comment("Gliding: while flying, sprint + forward glides elytra-style (elytra physics and pose, no wings).",
                        "Any value above 0 turns it on; 0 turns it off. Speed comes from elytra physics and elytraBoost.")
                .defineInRange("soarSpeed", 2.0, 0.0, 3.0);
        GOD_ELYTRA = b.comment("A god's elytra never wears out and is pushed like a constant rocket while holding forward.",
                        "Thrust as a multiple of a firework rocket. 0 turns it off.")
                .defineInRange("elytraBoost", 1.6, 0.0, 3.0);
        GOD_AURA = b.comment("Gods visibly shed an aura and leak mana. Drawn client-side; respects reduced effects.")
                .define("aura", true);
        // The pattern's first alternative is empty, so it accepts an empty value. It also accepts
        // six hex digits with or without a leading '#', so "4DCCFF" and "#4dccff" both pass.
        GOD_AURA_COLOUR = b.comment("Aura, eye and crest colour as #RRGGBB (default: ley-blue, the colour of the lines in the sky).",
                        "Empty uses the character's House colour.")
                .define("auraColour", "#4DCCFF",
                        o -> o instanceof String s && s.matches("|#?[0-9a-fA-F]{6}"));
        GOD_INFINITE = b.comment("Infinite Wending: no mana, cooldown, focus, Bent, fuel or weather limits.")
                .define("infiniteWending", true);
        GOD_EFFECTS = b.comment("Permanent hidden effects, as namespace:effect:amplifier (0 = level I).")
                .defineList("effects", java.util.List.of(
                        "minecraft:strength:1", "minecraft:resistance:1", "minecraft:speed:1",
                        "minecraft:haste:1", "minecraft:jump_boost:1", "minecraft:regeneration:0",
                        "minecraft:fire_resistance:0", "minecraft:water_breathing:0"),
                        o -> o instanceof String s
                                && s.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+:[0-9]"));
        GOD_BARE_HAND = b.comment("With an empty main hand a god breaks any breakable block in one hit and it drops as if",
                        "mined with the right tool. Still survival: drops are normal, placing uses up the item, and claims,",
                        "spawn protection and break events all apply. Bedrock and other unbreakable blocks stay unbreakable.")
                .define("bareHandMining", true);
        GOD_MINING_COOLDOWN = b.comment("Ticks between bare-hand instant breaks (0 = none; creative uses 5).",
                        "While cooling down the block mines at its normal speed.")
                .defineInRange("miningCooldownTicks", 0, 0, 20);
        GOD_SCALE = b.comment("An unveiled god's size (1.5 = half again as tall and wide, reach and step to match).",
                        "Needs Pehkui; 1.0 turns it off. Movement speed is not scaled.")
                .defineInRange("scale", 1.5, 1.0, 4.0);
        GOD_VEIL_INVISIBLE = b.comment("A veiled god is invisible (normal size, no powers) until they unveil.")
                .define("veilInvisible", true);
        GOD_LIGHTNING = b.comment("Veiling and unveiling call down a harmless lightning strike (no fire, no damage). Needs the effects switch.")
                .define("lightning", true);
        b.comment("God powers, by aspect. \u014Csric: the six-sided ward, the Falling Star, the word of growth.")
                .push("powers");
        GOD_POWERS_HARM_PLAYERS = b.comment("Whether god powers hurt other players. Off: only hostile mobs are harmed.")
                .define("harmPlayers", false);
        GOD_WARD_RADIUS = b.comment("Six-sided ward: radius in blocks.").defineInRange("wardRadius", 8, 3, 24);
        GOD_WARD_SECONDS = b.comment("Six-sided ward: how long it stands.").defineInRange("wardSeconds", 15, 3, 120);
        GOD_WARD_WEAK = b.comment("Six-sided ward: hostile mobs with at most this much max health fall dead inside it; stronger ones are driven out.")
                .defineInRange("wardWeakHealth", 20.0, 0.0, 1000.0);
        GOD_WARD_COOLDOWN = b.comment("Six-sided ward: cooldown in ticks.").defineInRange("wardCooldownTicks", 600, 0, 72000);
        GOD_STAR_RADIUS = b.comment("Falling Star: impact radius.").defineInRange("starRadius", 5, 1, 16);
        GOD_STAR_DAMAGE = b.comment("Falling Star: damage at the centre (falls off to half at the edge). Never breaks blocks.")
                .defineInRange("starDamage", 16.0, 0.0, 200.0);
        GOD_STAR_COOLDOWN = b.comment("Falling Star: cooldown in ticks.").defineInRange("starCooldownTicks", 200, 0, 72000);
        GOD_GROWTH_RADIUS = b.comment("Word of growth: radius in blocks.").defineInRange("growthRadius", 6, 1, 16);
        GOD_GROWTH_COOLDOWN = b.comment("Word of growth: cooldown in ticks.").defineInRange("growthCooldownTicks", 200, 0, 72000);
        // The first pop closes powers and the second closes god, which returns the builder to the
        // top level before build().
        b.pop();
        b.pop();

        // Must follow every define and the final pop, since the spec holds only what the builder
        // contains at this point.
        SPEC = b.build();

        STRICT = new StrictSpec(SPEC);
    }

    /**
     * Holds only static members; the private constructor stops anyone from creating an instance.
     */
    private Config() {}
}
