/*
 * Builds one Forge config spec in a static block and exposes the switches and tuning values that
 * other code reads. Each wave creature gets its own section with an enabled flag. The Otherworld
 * bestiary gets a master flag under bestiary, plus one flag per id of Kinds.IDS under otherworld,
 * and all of these flags land in the shared ON map. on() resolves a kind through TEST first, then
 * the two-switch bestiary rule, then the kind's own flag, while places() reads the places flag.
 * Both read methods return false when a value cannot be read yet, rather than throwing.
 */
package xyz.fennerix.wiht;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

import xyz.fennerix.wiht.folk.gen.Kinds;

/**
 * Per-creature switches. Every wave and bestiary creature is opt in (default off) so a pack chooses its own mythology; the
 * defaults in {@code config/auren-wiht.toml} document what each thing is. The master switch for the Otherworld bestiary is also off, and
 * each creature there needs its own.
 */
public final class WihtConfig {

    /** The config file name. */
    public static final String FILE = "auren-wiht.toml";
    /**
     * Assigned last in the static block, after every define, so all the value fields below belong
     * to this one spec.
     */
    public static final ForgeConfigSpec SPEC;

    private WihtConfig() {
    }

    /** kind id -> enabled. */
    public static final Map<String, ForgeConfigSpec.BooleanValue> ON = new LinkedHashMap<>();

    /** The places generator (hillforts, stones, walls, crannogs...). */
    public static final ForgeConfigSpec.BooleanValue PLACES;

    /**
     * Each list holds block id strings; the validators accept only String elements, and an empty
     * list is allowed.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HEARTHS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ROAD_BLOCKS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> OLD_ROAD_BLOCKS;
    /**
     * Range-checked ints: ancientLogs runs 8 to 512 with default 40, and spawnChancePercent runs 0
     * to 100 with default 4.
     */
    public static final ForgeConfigSpec.IntValue ANCIENT_LOGS;
    public static final ForgeConfigSpec.IntValue SPAWN_CHANCE_PERCENT;

    /** Kinds turned on regardless of config. */
    public static final Set<String> TEST = new HashSet<>();

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every kind here is opt-in (default off) so a server chooses its own mythology; the config documents what each thing is.
        for (String[] k : new String[][]{
                {"hob", "Wave one. The hob comes at dusk to a lit hearth; cream keeps it a hob doing chores, three nights' neglect make it a boggart."},
                {"wisp", "Wave one. Will-o'-the-wisps on winter nights by water and bog, keeping ahead of travellers, leading them toward deep water."},
                {"black_dog", "Wave one. The black dog on night roads: follows, never harms, and marks a character who watches it with an omen for the season."},
                {"barghest", "Wave two. The barghest hunts travellers at night on the old Ianorian roads."},
                {"kelpie", "Wave two. The kelpie stands in fords at dusk; mounted, it dives with its rider. Iron breaks its hold."},
                {"draugr", "Wave two. A grave broken by someone not of the dead's House raises a draugr on the robber."},
                {"fair_folk", "Wave two. The Fair Folk dance in fairy rings at night; stepping in slips a player in time. Cold iron keeps them off."},
                {"green_man", "Wave two. Felling an ancient tree raises the Green Man (woodwose)."},
                {"selkie", "Wave three. Seals that shed their skins at night; a taken skin binds the selkie to follow its holder home."},
                {"lindworm", "Wave three. The Lindworm, the raid boss: summoned by staff or by breaking its egg, never by itself."},
                {"wild_hunt", "Wave three. The Wild Hunt, the owner's scene cue (/wiht hunt): it takes up anyone outdoors and alone."}}) {
            // Each wave kind gets its own section, so its flag lives at <id>.enabled, e.g.
            // hob.enabled; this push must be paired with the pop below or later sections would
            // nest inside it.
            b.comment(k[1]).push(k[0]);
            // ON keys wave kinds by their bare id.
            ON.put(k[0], b.define("enabled", false));
            b.pop();
        }
        // The Otherworld bestiary: a master switch and one switch per creature, all off by default.
        b.comment("Otherworld bestiary (Part II): the master switch. Each creature below also needs its own.").push("bestiary");
        // The master flag is stored under the plain key bestiary, which on() consults for every
        // Otherworld creature.
        ON.put("bestiary", b.define("enabled", false));
        b.pop();
        b.push("otherworld");
        // Otherworld flags are stored in ON with an ow_ prefix but named by the bare id inside the
        // otherworld section, e.g. otherworld.x for key ow_x.
        for (String id : Kinds.IDS) {
            ON.put("ow_" + id, b.define(id, false));
        }
        b.pop();

        b.comment("Places: /wiht place <kind> builds hillforts, symbol stones, the Ianorian wall, crannogs, brochs, holy wells, standing",
                  "stones, long barrows, halls, longhouses, fairy rings and the Lindworm's lair, and records them for the map.")
                .push("places");
        PLACES = b.define("enabled", false);
        b.pop();

        b.comment("Numbers shared by the creatures.").push("tuning");
        HEARTHS = b.comment("Blocks that count as a hearth for the hob (lit, where the block has a lit state).")
                .defineListAllowEmpty("hearths", List.of("cold_sweat:hearth_bottom", "minecraft:campfire"), o -> o instanceof String);
        ROAD_BLOCKS = b.comment("Blocks that make a road for the black dog.")
                .defineListAllowEmpty("roadBlocks", List.of("minecraft:dirt_path", "minecraft:gravel", "minecraft:coarse_dirt",
                        "minecraft:packed_mud"), o -> o instanceof String);
        OLD_ROAD_BLOCKS = b.comment("Blocks of the old Ianorian roads, for the barghest where config/auren-wiht/roads.json names none.")
                .defineListAllowEmpty("oldRoadBlocks", List.of("minecraft:stone_bricks", "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks", "minecraft:cobblestone"), o -> o instanceof String);
        ANCIENT_LOGS = b.comment("A tree of at least this many connected logs is ancient (the Green Man).")
                .defineInRange("ancientLogs", 40, 8, 512);
        SPAWN_CHANCE_PERCENT = b.comment("Chance, each check (every 10 s per player), that a creature whose place and time are right appears.")
                .defineInRange("spawnChancePercent", 4, 0, 100);
        b.pop();

        SPEC = b.build();
    }

    /**
     * Decides whether a kind is live, and a kind named in TEST is always on. For an id that is not
     * itself an ON key but has an ow_ entry, e.g. on("x") with x in Kinds.IDS, the answer is
     * on("bestiary") && on("ow_x"); both recursive calls hit direct keys, so they end at the next
     * level. Anything else reads its own flag, and an unknown kind is off.
     */
    public static boolean on(String kind) {
        if (TEST.contains(kind)) {
            return true;
        }
        // A bestiary kind is live only when the master and its own switch are both flipped.
        if (!ON.containsKey(kind) && ON.containsKey("ow_" + kind)) {
            return on("bestiary") && on("ow_" + kind);
        }
        ForgeConfigSpec.BooleanValue v = ON.get(kind);
        try {
            return v != null && v.get();
        } catch (IllegalStateException early) {
            return false;
        }
    }

    /**
     * Same read-or-false rule as on(), applied to the places flag; TEST has no effect here.
     */
    public static boolean places() {
        try {
            return PLACES.get();
        } catch (IllegalStateException early) {
            return false;
        }
    }
}
