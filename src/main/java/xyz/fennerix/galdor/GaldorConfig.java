/*
 * Builds the mod's Forge config spec once, in the static block, and exposes each switch and number
 * as a static handle that other code reads with get(). Each push and pop pair groups its keys into
 * one TOML section: lineages, stirring, arts, locks, patrons, words or otherworld. The on method
 * lays the Otherworld dependency chain over the raw switches. The TEST set can force any of those
 * names on at run time without editing the file.
 */
package xyz.fennerix.galdor;

import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The switches (auren-galdor.toml). Every one but ascensionRequiresStaff is off by
 * default, and the mod is inert until they are turned on.
 */
public final class GaldorConfig {

    public static final String FILE = "auren-galdor.toml";

    public static final ForgeConfigSpec SPEC;

    /**
     * These are the section-level enabled switches, one per section. on reads LINEAGES and PATRONS
     * directly, so adding their names to TEST never forces them.
     */
    public static final ForgeConfigSpec.BooleanValue LINEAGES;
    public static final ForgeConfigSpec.BooleanValue STIRRING;
    public static final ForgeConfigSpec.BooleanValue ARTS;
    public static final ForgeConfigSpec.BooleanValue LOCKS;
    public static final ForgeConfigSpec.BooleanValue PATRONS;
    public static final ForgeConfigSpec.BooleanValue WORDS;

    // Otherworld (Part II).
    public static final ForgeConfigSpec.BooleanValue CALLING;
    public static final ForgeConfigSpec.BooleanValue BARGAINS;
    public static final ForgeConfigSpec.BooleanValue FACE_TO_FACE;
    public static final ForgeConfigSpec.BooleanValue TRIALS;
    public static final ForgeConfigSpec.BooleanValue FIRSTBORN_TRIALS;
    public static final ForgeConfigSpec.BooleanValue BINDING;
    public static final ForgeConfigSpec.BooleanValue GODSBLOOD;
    public static final ForgeConfigSpec.BooleanValue RISEN;
    public static final ForgeConfigSpec.BooleanValue LEANS;
    public static final ForgeConfigSpec.BooleanValue SPARK;
    /**
     * Numeric Otherworld settings, each declared with the bounds in its defineInRange call, for
     * example 1 to 60 in-game days for SEAL_RECOVER_DAYS.
     */
    public static final ForgeConfigSpec.IntValue SEAL_COST;
    public static final ForgeConfigSpec.IntValue SEAL_RECOVER_DAYS;
    public static final ForgeConfigSpec.IntValue ECHO_SECONDS;
    public static final ForgeConfigSpec.IntValue GODSBLOOD_CAP;
    public static final ForgeConfigSpec.IntValue RISEN_CAP;
    public static final ForgeConfigSpec.IntValue GODSBLOOD_STANDING;
    public static final ForgeConfigSpec.IntValue GODSBLOOD_DAYS;
    public static final ForgeConfigSpec.BooleanValue ASCENSION_REQUIRES_STAFF;
    public static final ForgeConfigSpec.DoubleValue NEAR_DEATH_HEALTH;
    public static final ForgeConfigSpec.DoubleValue SHRINE_BOOST;
    public static final ForgeConfigSpec.IntValue EXHAUST_SECONDS;

    static {
        // The builder's current section path decides where each key lands. Every push must be
        // matched by a pop before the next section starts, or later keys nest inside the wrong
        // table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("The gifts of the blood: a lineage's passive strengths. Off: no lineage does anything.").push("lineages");
        LINEAGES = b.define("enabled", false);
        b.pop();

        b.comment("The omens that stir dormant blood.").push("stirring");
        STIRRING = b.define("enabled", false);
        // Health is counted in half hearts, so the default 4.0 is two full hearts, and the upper
        // bound 10.0 is half of a twenty-point health bar.
        NEAR_DEATH_HEALTH = b.comment("Health (in half hearts) at or below which surviving a blow counts as nearly dying.")
            .defineInRange("nearDeathHealth", 4.0, 1.0, 10.0);
        b.pop();

        b.comment("The arts of each lineage (two keys). Needs [lineages].").push("arts");
        ARTS = b.define("enabled", false);
        b.pop();

        b.comment("The locks on Ars Nouveau, Iron's Spells and every path mod. Off: those mods are as their authors left them.")
            .push("locks");
        LOCKS = b.define("enabled", false);
        b.pop();

        b.comment("The Vareshin: resonance, signs, marking and the patrons' powers.").push("patrons");
        PATRONS = b.define("enabled", false);
        // A multiplier: the default 1.5 makes a power half again as strong within a shrine's
        // reach, and 1.0 leaves it unchanged.
        SHRINE_BOOST = b.comment("How much stronger a patron's power is within a shrine's reach.")
            .defineInRange("shrineBoost", 1.5, 1.0, 3.0);
        EXHAUST_SECONDS = b.comment("How long an ultimate leaves its user exhausted.")
            .defineInRange("exhaustSeconds", 300, 0, 3600);
        b.pop();

        b.comment("Galdor: words, the staff, and spells carved from them.").push("words");
        WORDS = b.define("enabled", false);
        b.pop();

        b.comment("Otherworld (Part II): calling the gods. Each off as shipped. Calling needs auren-blot's rites.").push("otherworld");
        // The dependencies named in these comments are enforced by on, not by the spec. Each raw
        // value here can be true while on still answers false.
        CALLING = b.comment("A calling rite brings an Echo of the god into the circle.").define("calling", false);
        BARGAINS = b.comment("Bargain with an Echo (needs calling). Never coin, never Renown.").define("bargains", false);
        FACE_TO_FACE = b.comment("The Vareshin Marking and Awakening happen before the Echo (needs calling and patrons).")
            .define("faceToFace", false);
        TRIALS = b.comment("The Seven Witnesses' Trials (needs calling and auren-link arenas).").define("trials", false);
        FIRSTBORN_TRIALS = b.comment("The five deeper Firstborn's Trials in their seal chambers (needs trials).")
            .define("firstbornTrials", false);
        BINDING = b.comment("Binding a god: the forbidden rite (needs calling).").define("binding", false);
        GODSBLOOD = b.comment("Godsblood: demigods (needs trials).").define("godsblood", false);
        RISEN = b.comment("The Risen: mortals tethered to a line (needs godsblood).").define("risen", false);
        SPARK = b.comment("The spark in the children and heirs of Godsblood and Risen (needs godsblood).").define("spark", false);
        LEANS = b.comment("Lineages lean in rites, gods and Kinds (lineages.json otherworld).").define("leans", false);
        SEAL_COST = b.comment("Seal health one calling costs the god's seal (auren-eard).")
            .defineInRange("sealCost", 1, 0, 20);
        SEAL_RECOVER_DAYS = b.comment("In-game days for one point of a seal's calling cost to recover.")
            .defineInRange("sealRecoverDays", 2, 1, 60);
        // An Echo stays between 30 and 900 seconds, that is half a minute to fifteen minutes; the
        // default 180 is three minutes.
        ECHO_SECONDS = b.comment("How long an Echo stays to deal.").defineInRange("echoSeconds", 180, 30, 900);
        GODSBLOOD_CAP = b.comment("Most living Godsblood in the world.").defineInRange("godsbloodCap", 3, 0, 50);
        RISEN_CAP = b.comment("Most Risen in the world.").defineInRange("risenCap", 1, 0, 10);
        GODSBLOOD_STANDING = b.comment("Patron standing a Godsblood must hold.").defineInRange("godsbloodStanding", 60, 0, 100);
        GODSBLOOD_DAYS = b.comment("In-game days the standing must be held.").defineInRange("godsbloodDays", 14, 1, 365);
        ASCENSION_REQUIRES_STAFF = b.comment("ascension.requires_staff: the Raising waits for staff to confirm.")
            .define("ascensionRequiresStaff", true);
        b.pop();

        SPEC = b.build();
    }

    /** Switch names forced on without editing the config file. */
    public static final Set<String> TEST = new HashSet<>();

    /**
     * An Otherworld switch is live if it is on and everything it depends on is on,
     * or if it is forced on through TEST.
     */
    public static boolean on(String name) {
        // Each case checks its own raw switch and then recurses for its parent, so the whole chain
        // must be live: risen needs godsblood, which needs trials, which needs calling. Every
        // recursive call also ends in the TEST check, so forcing a parent through TEST satisfies
        // its children. With trials in TEST, godsblood is live as soon as its own switch is on,
        // even while calling is off.
        return switch (name) {
            case "calling" -> CALLING.get();
            case "bargains" -> BARGAINS.get() && on("calling");
            // PATRONS is read raw, outside the recursion, so TEST cannot stand in for it.
            // faceToFace needs the patrons section really on, unless faceToFace itself is in TEST.
            case "faceToFace" -> FACE_TO_FACE.get() && on("calling") && PATRONS.get();
            case "trials" -> TRIALS.get() && on("calling");
            case "firstbornTrials" -> FIRSTBORN_TRIALS.get() && on("trials");
            case "binding" -> BINDING.get() && on("calling");
            case "godsblood" -> GODSBLOOD.get() && on("trials");
            case "risen" -> RISEN.get() && on("godsblood");
            case "spark" -> SPARK.get() && on("godsblood");
            // leans depends on LINEAGES directly and not on calling, so it can be live while the
            // whole Otherworld chain is off.
            case "leans" -> LEANS.get() && LINEAGES.get();
            // The switch expression throws before the TEST check is reached. An unknown name, or a
            // section name such as lineages, therefore throws even if it has been added to TEST.
            default -> throw new IllegalArgumentException("unknown galdor switch " + name);
        } || TEST.contains(name);
    }

    private GaldorConfig() {}
}
