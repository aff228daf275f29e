/*
 * RaceTraits is one race's card of public, mutable stat modifiers and flags, plus a nested
 * Otherworld card. defaults() builds a card for each built-in race, changing only the fields that
 * differ from the initial values, and stores them in insertion order. It then calls
 * otherworldDefaults, which looks up each race by id and replaces its blank Otherworld card with a
 * filled one built by ow. Otherworld.validate is the only range check in the file. It covers just
 * the otherworld dials and the fey value, not the stats in the outer class.
 */
package xyz.fennerix.auren.race;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The per-race trait card. Field names mirror the races.json keys.
 */
public final class RaceTraits {
    /**
     * A card only assigns the fields it changes, so every other field keeps these starting values:
     * 1.0 for scale and jump, 0.0 for most numbers. A race left at the starting values, such as
     * human's scale, ends up at 1.0.
     */
    public double scale = 1.0;
    public double jump = 1.0;
    /**
     * The defaults hold signed values here, for example human 2, alfr -6 and troll 12, so 0.0
     * means no change.
     */
    public double maxHealth = 0.0;
    public double speed = 0.0;
    public double swimSpeed = 0.0;
    public double armor = 0.0;
    public double armorToughness = 0.0;
    public double attackDamage = 0.0;
    public double attackSpeed = 0.0;
    public double knockbackResistance = 0.0;
    public double stepHeight = 0.0;
    public double reach = 0.0;
    public double luck = 0.0;
    public double miningSpeed = 0.0;
    public double spellPower = 0.0;
    public double cooldownReduction = 0.0;
    public double coldResistance = 0.0;
    public double heatResistance = 0.0;
    public double coldDampening = 0.0;
    public double heatDampening = 0.0;
    public double experience = 0.0;
    public double hunger = 0.0;
    /**
     * This flag is separate from the hunger number. Draugr sets noHunger and leaves hunger at 0.0,
     * while jotunn and ulfhedinn raise hunger and leave the flag false.
     */
    public boolean noHunger = false;
    /**
     * healing, fallDamage and visibility start at 1.0 rather than 0.0. Races lower them, for
     * example draugr healing 0.5, nisse fallDamage 0.5 and svartalfr visibility 0.7.
     */
    public double healing = 1.0;
    public double regeneration = 0.0;
    public double fallDamage = 1.0;
    public double visibility = 1.0;
    /**
     * Nothing in this file checks this string against the listed values; validate only covers the
     * otherworld card.
     */
    public String nightVision = "never";  // "night" | "water" | "underground" | "never"
    public boolean fireImmune = false;
    public boolean waterBreathing = false;
    /**
     * Solar weakness tier: "none" | "weak" | "stone".
     */
    public String sunlight = "none";

    /**
     * Of the defaults, only muspell sets waterWeakness, and only marmennill sets dryOutSeconds
     * (600).
     */
    public boolean waterWeakness = false;
    public int dryOutSeconds = 0;

    /**
     * Only ulfhedinn gets a nonzero value here, 3.0.
     */
    public double nightAttack = 0.0;

    /**
     * Only ulfhedinn sets this, 0.15.
     */
    public double nightSpeed = 0.0;

    /**
     * Only huldufolk sets this, 0.04.
     */
    public double ironArmorSpeed = 0.0;

    /**
     * Effect ids this race is immune to (e.g. {@code "minecraft:poison"}). Empty = none.
     */
    public List<String> immune = List.of();

    /**
     * Only marmennill sets tail to true.
     */
    public boolean tail = false;

    /**
     * Each race gets its own new instance, so setting a field on one card never changes another.
     */
    private static RaceTraits t() { return new RaceTraits(); }

    /** The built-in per-race defaults, in registration order. */
    static Map<String, RaceTraits> defaults() {
        // A LinkedHashMap keeps the order of the puts below, which is the registration order the
        // method promises.
        Map<String, RaceTraits> m = new LinkedHashMap<>();

        // Each block below makes a blank card, overrides a few fields, and stores it under the
        // race id that otherworldDefaults later looks up.
        var human = t();
        human.maxHealth = 2;
        human.experience = 0.10;
        human.luck = 0.5;
        m.put("human", human);

        var dvergr = t();
        dvergr.scale = 0.8;
        dvergr.miningSpeed = 0.25;
        dvergr.armorToughness = 2;
        dvergr.knockbackResistance = 0.2;
        dvergr.nightVision = "underground";
        dvergr.speed = -0.10;
        dvergr.reach = -0.5;
        dvergr.jump = 0.9;
        m.put("dvergr", dvergr);

        var alfr = t();
        alfr.scale = 1.08;
        alfr.speed = 0.10;
        alfr.spellPower = 0.10;
        alfr.attackSpeed = 0.05;
        alfr.nightVision = "night";
        alfr.fallDamage = 0.8;
        alfr.maxHealth = -6;
        m.put("alfr", alfr);

        var svartalfr = t();
        svartalfr.scale = 0.9;
        svartalfr.nightVision = "underground";
        svartalfr.visibility = 0.7;
        svartalfr.spellPower = 0.10;
        svartalfr.miningSpeed = 0.15;
        svartalfr.sunlight = "weak";
        svartalfr.maxHealth = -2;
        m.put("svartalfr", svartalfr);

        var jotunn = t();
        jotunn.scale = 1.3;
        jotunn.maxHealth = 10;
        jotunn.reach = 1;
        jotunn.stepHeight = 0.5;
        jotunn.knockbackResistance = 0.3;
        jotunn.coldResistance = 0.6;
        jotunn.heatDampening = -0.25;
        jotunn.speed = -0.12;
        jotunn.hunger = 0.3;
        m.put("jotunn", jotunn);

        var muspell = t();
        muspell.scale = 1.25;
        muspell.maxHealth = 4;
        muspell.attackDamage = 2;
        muspell.reach = 0.5;
        muspell.fireImmune = true;
        muspell.heatResistance = 1.0;
        muspell.coldDampening = -0.4;
        muspell.waterWeakness = true;
        muspell.hunger = 0.15;
        m.put("muspell", muspell);

        var troll = t();
        troll.scale = 1.45;
        troll.maxHealth = 12;
        troll.regeneration = 1;
        troll.knockbackResistance = 0.5;
        troll.attackDamage = 2;
        troll.stepHeight = 0.5;
        troll.reach = 1;
        troll.speed = -0.15;
        troll.attackSpeed = -0.15;
        troll.sunlight = "stone";
        troll.hunger = 0.25;
        m.put("troll", troll);

        var huldufolk = t();
        huldufolk.scale = 0.95;
        huldufolk.spellPower = 0.15;
        huldufolk.cooldownReduction = 0.10;
        huldufolk.visibility = 0.75;
        huldufolk.maxHealth = -4;
        huldufolk.ironArmorSpeed = 0.04;
        m.put("huldufolk", huldufolk);

        var marmennill = t();
        marmennill.waterBreathing = true;
        marmennill.swimSpeed = 1.0;
        marmennill.nightVision = "water";
        marmennill.speed = -0.10;
        marmennill.dryOutSeconds = 600;
        marmennill.tail = true;
        m.put("marmennill", marmennill);

        var ulfhedinn = t();
        ulfhedinn.scale = 1.05;
        ulfhedinn.speed = 0.05;
        ulfhedinn.nightAttack = 3.0;
        ulfhedinn.nightSpeed = 0.15;
        ulfhedinn.nightVision = "night";
        ulfhedinn.hunger = 0.4;
        ulfhedinn.armor = -2.0;
        m.put("ulfhedinn", ulfhedinn);

        var nisse = t();
        nisse.scale = 0.55;
        nisse.luck = 2.0;
        nisse.fallDamage = 0.5;
        nisse.visibility = 0.7;
        nisse.speed = 0.05;
        nisse.maxHealth = -6;
        nisse.reach = -1;
        nisse.attackDamage = -1;
        m.put("nisse", nisse);

        var draugr = t();
        draugr.noHunger = true;
        draugr.coldResistance = 1.0;
        draugr.healing = 0.5;
        draugr.nightVision = "night";
        draugr.immune = List.of("minecraft:poison", "minecraft:wither", "minecraft:hunger");
        draugr.sunlight = "weak";
        m.put("draugr", draugr);

        // This must run after every put above. It calls m.get for each id and writes to the
        // result, so a missing race would cause a NullPointerException.
        otherworldDefaults(m);
        return m;
    }

    // The otherworld card: how a race senses and deals with the otherworld layer.
    // Folded into each RaceTraits so the JSON shape stays one card per race.
    public static final class Otherworld {
        /** True once a per-race card has been filled in; false for the blank default. */
        public boolean set = false;

        // ---- Categorical sense flags ----------------------------------------------
        public boolean seesRunByDay        = false;
        /**
         * ow sets these flags by position in this order: day, stone, water, knot, stain, dead,
         * heat.
         */
        public boolean feelsThroughStone    = false;
        public boolean waterLight           = false;
        public boolean knotPressure         = false;
        public boolean smellsStain         = false;
        public boolean seesDeadLines       = false;
        public boolean seesHeat            = false;

        // ---- Quantitative dials ----------------------------------------------------
        /** Sense multiplier, allowed range 0.25-1.5. */
        public double senseScale   = 1.0;
        /** Allowed range 0.0-1.0. */
        public double hazelBonus    = 0.0;

        // ---- Leanings ----------------------------------------------------------------
        public List<String> kindLean    = List.of();
        /** Allowed range 0.5-1.5. */
        public double kindLeanFactor     = 0.9;
        /**
         * Rite names can appear on both lists for different races. Muspell's riteHard is well,
         * ford and sea, while marmennill leans toward those same rites and lists fire as hard.
         */
        public List<String> riteLean     = List.of();
        /** Allowed range 0.5-2.0. */
        public double riteLeanFactor     = 1.15;
        /**
         * Only muspell, marmennill and draugr get a non-empty list here.
         */
        public List<String> riteHard     = List.of();

        // ---- Rites and patrons -------------------------------------------------------
        /** Rite id this race leads; empty = none. */
        public String leadsRite    = "";
        /** God ids that favour this race; empty = none. */
        public List<String> favouredBy = List.of();

        // ---- Fey disposition ---------------------------------------------------------
        /** One of "none", "distrusted" or "kin". */
        public String fey          = "none";
        /** Creature id this race is kin to; empty = none. */
        public String creatureKin  = "";

        /**
         * ow has no parameter for this flag, so it stays false unless set afterwards, as is done
         * for marmennill.
         */
        public boolean waterDoor  = false;

        /**
         * The bounds are inclusive. For example, human's senseScale 0.5 and hazelBonus 0.5 pass,
         * while a senseScale of 0.2 or a riteLeanFactor of 2.1 throws. Nothing in this file calls
         * validate on the built-in cards.
         */
        void validate(String race) {
            // Rejects dials outside their allowed range and unknown fey dispositions.
            if (senseScale < 0.25 || senseScale > 1.5
                || hazelBonus < 0 || hazelBonus > 1.0
                || kindLeanFactor < 0.5 || kindLeanFactor > 1.5
                || riteLeanFactor < 0.5 || riteLeanFactor > 2.0) {
                // Both failures use the same message, which names the race but not the dial that
                // was out of range.
                throw new IllegalArgumentException(
                    "races.json: " + race + ".otherworld is out of bounds");
            }
            // The match is exact and case-sensitive, so "Kin" or "None" is rejected.
            if (!(Set.of("kin", "none", "distrusted").contains(fey))) {
                throw new IllegalArgumentException(
                    "races.json: " + race + ".otherworld is out of bounds");
            }
        }
    }

    /** The otherworld card; a blank default until a per-race card is assigned. */
    public Otherworld otherworld = new Otherworld();

    /** Builder for the per-race defaults below; returns a card with {@code set} true. */
    private static Otherworld ow(boolean day, boolean stone, boolean water, boolean knot,
                                  boolean stain, boolean dead, boolean heat, double scale,
                                  double hazel, List<String> kinds, List<String> lean,
                                  List<String> hard, String leads, List<String> gods,
                                  String fey, String creature) {
        // Arguments are matched only by position. Swapping two booleans or two lists in a call
        // below silently changes a race's senses. kindLeanFactor, riteLeanFactor and waterDoor are
        // not parameters, so every built-in card keeps 0.9, 1.15 and false unless set later.
        var o = new Otherworld();
        o.set = true;
        o.seesRunByDay  = day;     o.feelsThroughStone = stone;
        o.waterLight    = water;   o.knotPressure      = knot;
        o.smellsStain   = stain;   o.seesDeadLines     = dead;
        o.seesHeat      = heat;    o.senseScale        = scale;
        o.hazelBonus    = hazel;
        o.kindLean      = kinds;   o.riteLean          = lean;
        o.riteHard      = hard;    o.leadsRite         = leads;
        o.favouredBy    = gods;    o.fey               = fey;
        o.creatureKin   = creature;
        return o;
    }

    /** Assigns the built-in otherworld card to each default race. */
    static void otherworldDefaults(Map<String, RaceTraits> m) {
        // Splits a comma-separated list; an empty string gives an empty list.
        Function<String, List<String>> lf = s -> s.isEmpty()
            ? List.of() : List.of(s.split(","));

        // The empty-string check in lf matters because "".split(",") returns one empty element,
        // which would give a list containing "". Human is the only built-in card with all sense
        // flags false, a senseScale below 1.0, and a nonzero hazelBonus (0.5).
        m.get("human").otherworld = ow(
            false, false, false, false, false, false, false,
            0.5, 0.5, lf.apply(""), lf.apply(""), lf.apply(""),
            "rite_beating_the_bounds", lf.apply(""),
            "none", "loathly_lady");

        // The true in the second position sets feelsThroughStone. Kinds "Ore,Stone" split into two
        // entries, and "dhruven" gives a one-element favouredBy list.
        m.get("dvergr").otherworld = ow(
            false, true,  false, false, false, false, false,
            1.0, 0.0, lf.apply("Ore,Stone"), lf.apply("forge"), lf.apply(""),
            "rite_first_work", lf.apply("dhruven"),
            "distrusted", "knocker");

        // lf splits on commas without trimming, so "calling,sight" gives ["calling", "sight"], but
        // "calling, sight" would keep the leading space on the second entry.
        m.get("alfr").otherworld = ow(
            true,  false, false, false, false, false, false,
            1.2, 0.0, lf.apply("Glass,Wood"), lf.apply("calling,sight"), lf.apply(""),
            "rite_twilight_door", lf.apply(""),
            "kin", "white_hart");

        m.get("svartalfr").otherworld = ow(
            false, true,  false, false, false, false, false,
            1.0, 0.0, lf.apply("Ore,Glass"), lf.apply("underground"), lf.apply(""),
            "rite_dark_knot", lf.apply(""),
            "none", "kobold");

        // The true in the fourth position sets knotPressure, and "vayun,thalara" gives two
        // favouring gods.
        m.get("jotunn").otherworld = ow(
            false, false, false, true,  false, false, false,
            1.0, 0.0, lf.apply("Stone,Frost"), lf.apply("weather,land"), lf.apply(""),
            "rite_calling_the_cailleach", lf.apply("vayun,thalara"),
            "none", "cailleach");

        // Huldufolk and nisse share the same lean, fey value and creatureKin, but their kinds and
        // lead rite differ.
        m.get("huldufolk").otherworld = ow(
            true,  false, false, false, false, false, false,
            1.1, 0.0, lf.apply("Wood,Flesh"), lf.apply("hearth"), lf.apply(""),
            "rite_hidden_folk", lf.apply(""),
            "kin", "hob");

        // The true in the seventh position sets seesHeat; muspell is the only race with that flag.
        m.get("muspell").otherworld = ow(
            false, false, false, false, false, false, true,
            1.0, 0.0, lf.apply("Flame"), lf.apply("fire"), lf.apply("well,ford,sea"),
            "rite_need_fire", lf.apply("solith"),
            "none", "will_o_wisp");

        // Troll reuses jotunn's creatureKin "cailleach" and knotPressure flag, but has a single
        // kind and no favouring gods.
        m.get("troll").otherworld = ow(
            false, false, false, true,  false, false, false,
            1.0, 0.0, lf.apply("Stone"), lf.apply("night"), lf.apply(""),
            "rite_stone_night", lf.apply(""),
            "none", "cailleach");

        m.get("marmennill").otherworld = ow(
            false, false, true,  false, false, false, false,
            1.0, 0.0, lf.apply("Water"), lf.apply("well,ford,sea"), lf.apply("fire"),
            "rite_seven_waters", lf.apply("nera"),
            "none", "selkie");
        // This must come after the assignment above, because ow builds a fresh card and would
        // otherwise replace this change.
        m.get("marmennill").otherworld.waterDoor = true;

        // The true in the fifth position sets smellsStain; ulfhedinn is the only race with it.
        m.get("ulfhedinn").otherworld = ow(
            false, false, false, false, true,  false, false,
            1.0, 0.0, lf.apply("Flesh"), lf.apply("blood,oath"), lf.apply(""),
            "rite_wolf_skin", lf.apply("zorathen"),
            "none", "wild_hunt");

        m.get("nisse").otherworld = ow(
            true,  false, false, false, false, false, false,
            1.1, 0.0, lf.apply("Wood"), lf.apply("hearth"), lf.apply(""),
            "rite_house_hob", lf.apply(""),
            "kin", "hob");

        // The true in the sixth position sets seesDeadLines. Draugr's riteHard holds just "well",
        // a single entry.
        m.get("draugr").otherworld = ow(
            false, false, false, false, false, true,  false,
            1.0, 0.0, lf.apply("Flesh"), lf.apply("dead"), lf.apply("well"),
            "rite_laying_a_draugr", lf.apply("morveth"),
            "none", "ankou");
    }

}
