/*
 * Builds one Forge config spec with a switches section of booleans, all defined false, and a
 * tuning section of ranged integers, and answers switch queries through on. ON holds each switch
 * value by key in definition order, and TEST names switches forced true with no loaded config.
 * Everything is set up in the static block, and SPEC is built last, after every value has been
 * defined on the builder.
 */
package xyz.fennerix.elfhame;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Elfhame switches, each off until turned on. [realm] gates the dimension;
 * every other switch also needs it.
 */
public final class ElfConfig {
    public static final String FILE = "auren-elfhame.toml";
    public static final ForgeConfigSpec SPEC;

    /**
     * Filled only from the table in the static block, so its keys are exactly the names that on
     * accepts.
     */
    static final Map<String, ForgeConfigSpec.BooleanValue> ON = new LinkedHashMap<>();
    /** Switches forced on for tests. */
    public static final Set<String> TEST = new HashSet<>();

    /**
     * A TEST entry wins outright, even with realm off, and an unknown key throws rather than
     * reading false. Otherwise the result is false until the spec is loaded, and any key but realm
     * also needs on("realm"): for example, food on with realm off gives false.
     */
    public static boolean on(String key) {
        if (TEST.contains(key)) return true;
        ForgeConfigSpec.BooleanValue v = ON.get(key);
        if (v == null) throw new IllegalArgumentException("unknown elfhame switch " + key);
        return SPEC.isLoaded() && v.get() && (key.equals("realm") || on("realm"));
    }

    /** A character eaten-bound releases of itself this many real days on. */
    public static final ForgeConfigSpec.IntValue BOUND_RELEASE_DAYS;
    /** Real days between teinds: 7 character years of 4 real weeks. */
    public static final ForgeConfigSpec.IntValue TEIND_DAYS;
    /** Debt-call chance per in-game day, percent. */
    public static final ForgeConfigSpec.IntValue DEBT_CALL_PERCENT;
    /** How many laps a fairy ring wants. */
    public static final ForgeConfigSpec.IntValue FAIRY_RING_LAPS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Elfhame (Part II). Every switch is off as shipped; each needs [realm].").push("switches");
        String[][] all = {
                {"realm", "The dimension may be entered at all."},
                {"ways_ring", "Fairy rings at dusk on a line: walk one nine times widdershins."},
                {"ways_hill", "Hollow hills open on Samhain and Beltane (auren-blot's wheel), or to a rite."},
                {"ways_water", "Through water: Marmennill at any time; others at a holy well under a full moon."},
                {"ways_follow", "Following the white hart, a wisp at high tide, or a korrigan's dance to its end."},
                {"ways_taken", "Taken: by the Hunt, a púca's ride, or as a fey bargain's price."},
                {"ways_kin", "Fey kin (Álfr, Huldufólk, Nisse) cross at any twilight on a line."},
                {"food", "Eat or drink there and you cannot leave by any ordinary way until a bargain frees you."},
                {"time", "Time runs wrong: a moment, a night or a season has passed when you come back."},
                {"iron", "Cold iron burns the fey and angers the place."},
                {"names", "Names have power: given, a fey can call you back; learned, a fey must grant one thing."},
                {"debts", "Thanks and gifts are debts, called in at random."},
                {"courts", "The Queen of Elfhame and the King of the Winter Court."},
                {"teind", "Every seven character years the teind is paid; the Tam Lin rite wins one back."},
                {"changelings", "A fey bargain may leave a double in the overworld for a while."},
                {"sleepers", "The hall of the founders' biers."},
                {"lesser_folk", "Pixies, brownies, the goblin market, the sluagh, talking beasts, the trooping fairies."},
        };
        // Each row becomes a boolean entry named by its first string, commented with its second,
        // and defaulting to false.
        for (String[] s : all) ON.put(s[0], b.comment(s[1]).define(s[0], false));
        b.pop();
        b.push("tuning");
        BOUND_RELEASE_DAYS = b.comment("Real days after which the place lets a food-bound character go of itself (no one is ever stranded).")
                .defineInRange("boundReleaseDays", 7, 1, 60);
        // Default 7 × 28 = 196 days.
        TEIND_DAYS = b.comment("Real days between teinds (seven character years at four weeks each).")
                .defineInRange("teindDays", 7 * 28, 7, 3650);
        DEBT_CALL_PERCENT = b.comment("Chance per in-game day that one of a character's debts is called in.")
                .defineInRange("debtCallPercent", 15, 0, 100);
        // Default 9 laps, allowed 1 to 20.
        FAIRY_RING_LAPS = b.defineInRange("fairyRingLaps", 9, 1, 20);
        b.pop();
        // Built after both sections are popped, so the spec holds every value above.
        SPEC = b.build();
    }

    private ElfConfig() {}
}
