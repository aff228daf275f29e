/*
 * Holds the rite definitions read from two JSON config files, and the rules they must meet. load
 * reads the "rites" arrays of rites.json and otherworld-rites.json and maps each entry onto Rite
 * through Gson. It runs its inline checks and validateSteps on each one, and it replaces the
 * contents of the shared rites map only when every rite passes. The nested When, Fails, Step and
 * Role classes are Gson targets whose field initializers act as defaults for keys the JSON omits.
 * EFFECTS, STEP_TYPES, PLACES and FESTIVALS are the allowed values the checks compare against.
 */
package xyz.fennerix.blot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The rites, read from rites.json and otherworld-rites.json. A set that fails to load is
 * refused, and the rites already loaded stand.
 */
public final class RiteData {
    private RiteData() {}

    /** Conditions on when and where a rite may be done. */
    public static final class When {
        public String time = "";
        public String moon = "";
        public String season = "";
        public String weather = "";
        public String ground = "";
        public boolean near_line;
        public boolean alone;
        public boolean hidden;
    }

    /** What a failed rite brings. */
    public static final class Fails {
        /**
         * Gson builds these objects through the implicit no-arg constructor, so these initial
         * values stand for any key the JSON leaves out.
         */
        public double stain = 1.0;
        public double answer = 0.0;
        public String backlash = "none";
    }

    /** One step of a stepped rite. */
    public static final class Step {
        public String type = "";       // one of STEP_TYPES
        public String how = "";        // circle: sunwise | widdershins
        public String what = "";
        /**
         * validateSteps enforces both ranges; the six-count limit applies to a give step whose how
         * is "blood".
         */
        public int count = 1;          // 1..20; at most 6 when giving blood
        public int window = 90;        // 5..600
    }

    /** A role in the rite and how many may fill it. */
    public static final class Role {
        public String role = "caller";
        public int min = 1;
        public int max = 1;
    }

    public static final class Rite {
        public String id;
        public java.util.List<Step> steps = new java.util.ArrayList<>();
        public java.util.List<Role> roles = new java.util.ArrayList<>();
        public String family = "";
        // where and when
        public String place = "any";
        public String festival = "";
        public String leader = "";
        /**
         * validateSteps refuses any cap outside 1..13.
         */
        public int cap = 1;            // 1..13
        public JsonObject with = new JsonObject();
        /**
         * There is no default here: load refuses a rite whose circle is absent, which leaves it
         * null, or is not one of the four values.
         */
        public String circle;          // stones | hearth | well | bowl
        public int min_stones = 3;
        public int players = 1;
        public java.util.List<String> offering = new java.util.ArrayList<>();  // item ids; "#" tags allowed
        public When when = new When();
        public JsonObject does = new JsonObject();   // exactly one key, from EFFECTS or, for a stepped rite, Ritual.EFFECTS
        public Fails fails = new Fails();
        public java.util.List<String> hint = new java.util.ArrayList<>();
        public int noise = 0;
    }

    /**
     * Insertion-ordered, so the rites keep the order of rites.json followed by
     * otherworld-rites.json. load replaces the whole content only after every rite has passed.
     */
    public static final java.util.Map<String, Rite> rites = new java.util.LinkedHashMap<>();

    /**
     * The effects a rite with no steps may do; a stepped rite may also use one of Ritual.EFFECTS.
     */
    private static final java.util.List<String> EFFECTS = java.util.List.of(
            "awaken", "deepen", "familiar", "consecrate", "weather", "bless", "door", "summon", "mark");

    public static final java.util.List<String> STEP_TYPES = java.util.List.of(
            "circle", "mark", "place", "bell", "read", "light", "snuff", "speak", "hold", "give", "sign", "knot", "call", "sweep");
    /**
     * Includes the three kinds listed in Places.KINDS.
     */
    public static final java.util.List<String> PLACES = java.util.List.of(
            "any", "knot", "stones", "well", "hearth", "crossroads", "barrow", "ford", "hilltop",
            "hollow_hill", "seal_chamber", "witness_shrine", "crown_shrine");
    /**
     * The empty string means no festival and is the Rite default, so a rite that names none
     * passes.
     */
    public static final java.util.List<String> FESTIVALS = java.util.List.of(
            "", "imbolc", "spring_equinox", "beltane", "midsummer", "lughnasadh", "autumn_equinox", "samhain", "yule");

    /**
     * The otherworld rites: a separate file from rites.json, read with the same schema
     * and checks.
     */

    public static java.nio.file.Path otherworldFile() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("auren").resolve("blot").resolve("otherworld-rites.json");
    }

    /**
     * Checks a rite's steps, place, festival, cap, circle direction, effect and offerings;
     * throws on the first fault.
     */
    static void validateSteps(Rite r) {
        // Step faults are checked first, so an unknown step type is reported before a bad place or
        // festival.
        for (Step st : r.steps) {
            if (!STEP_TYPES.contains(st.type)) {
                throw new IllegalStateException(r.id + ": unknown step " + st.type);
            }
            if (st.type.equals("circle") && !java.util.List.of("sunwise", "widdershins").contains(st.how)) {
                throw new IllegalStateException(r.id + ": a circle is walked sunwise or widdershins");
            }
            // These bounds apply to every step type; the defaults of count 1 and window 90 pass.
            if (st.count < 1 || st.count > 20 || st.window < 5 || st.window > 600) {
                throw new IllegalStateException(r.id + ": step " + st.type + " is out of bounds");
            }
            // For example, a give step with how "blood" and count 7 throws here even though 7 is
            // within 1..20.
            if (st.type.equals("give") && st.how.equals("blood") && st.count > 6) {
                throw new IllegalStateException(r.id + ": blood is given in hearts, at most six");
            }
        }
        if (!PLACES.contains(r.place)) {
            throw new IllegalStateException(r.id + ": unknown place " + r.place);
        }
        if (!FESTIVALS.contains(r.festival)) {
            throw new IllegalStateException(r.id + ": unknown festival " + r.festival);
        }
        if (r.cap < 1 || r.cap > 13) {
            throw new IllegalStateException(r.id + ": cap 1..13");
        }
        // Widdershins passes only for the families forbidden, warding, dead and calling; any other
        // family, including the empty default, throws.
        boolean forbidden = r.family.equals("forbidden");
        for (Step st : r.steps) {
            if (st.type.equals("circle") && st.how.equals("widdershins")
                    && !forbidden && !java.util.List.of("warding", "dead", "calling").contains(r.family)) {
                throw new IllegalStateException(r.id + ": widdershins is for cursing, unbinding and the forbidden");
            }
        }
        // A stepped rite must name one of Ritual.EFFECTS as its first does key. load lets a
        // stepped rite through with a key from EFFECTS, but that key must also be in
        // Ritual.EFFECTS to pass here.
        if (!r.steps.isEmpty()
                && !Ritual.EFFECTS.contains(r.does.keySet().iterator().next())) {
            throw new IllegalStateException(r.id + ": a stepped rite does one of " + Ritual.EFFECTS);
        }
        for (String o : r.offering) {
            // Tag offerings, written with a leading #, are not looked up.
            if (o.startsWith("#")) {
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(o);
            if (rl == null) {
                throw new IllegalStateException(r.id + ": bad offering " + o);
            }
            // Only ids in the minecraft and auren_blot namespaces are checked against the item
            // registry. For example, an unregistered minecraft id throws, while an id in any other
            // namespace is accepted as it is.
            boolean ours = rl.m_135827_().equals("minecraft") || rl.m_135827_().equals("auren_blot");
            if (ours && !ForgeRegistries.ITEMS.containsKey(rl)) {
                throw new IllegalStateException(r.id + ": unknown offering " + o);
            }
        }
        String text = new Gson().toJson(r) + r.with;
        if (text.toLowerCase().contains("renown") || text.toLowerCase().contains("coin")) {
            throw new IllegalStateException(r.id + ": rites never touch coin or Renown");
        }
    }

    public static java.nio.file.Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("blot").resolve("rites.json");
    }

    /** Load rites.json and otherworld-rites.json (writing an absent file from its bundled default); any error refuses and keeps the last good set. */
    public static String load() {
        try {
            java.nio.file.Path file = file();
            java.nio.file.Files.createDirectories(file.getParent());
            // The bundled default goes to a .tmp sibling first and is then moved into place
            // atomically, so rites.json never exists half-written.
            if (!java.nio.file.Files.exists(file)) {
                try (InputStream in = RiteData.class.getResourceAsStream("/defaults/rites.json")) {
                    java.nio.file.Path tmp = file.resolveSibling("rites.json.tmp");
                    java.nio.file.Files.write(tmp, in.readAllBytes());
                    java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                }
            }
            JsonObject root = new Gson().fromJson(
                    java.nio.file.Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            // Rites are gathered into a fresh map and list first; the shared rites map is left
            // untouched until every entry has passed.
            java.util.Map<String, Rite> read = new java.util.LinkedHashMap<>();
            java.util.List<JsonElement> all = new java.util.ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("rites")) {
                all.add(e);
            }
            // the otherworld rites, written from the bundled default when absent and one is bundled
            java.nio.file.Path ow = otherworldFile();
            // Unlike rites.json, this file may have no bundled default: when the resource is
            // absent nothing is written, and the file is skipped below.
            if (!java.nio.file.Files.exists(ow)) {
                try (InputStream in = RiteData.class.getResourceAsStream("/defaults/otherworld-rites.json")) {
                    if (in != null) {
                        java.nio.file.Path tmp = ow.resolveSibling("otherworld-rites.json.tmp");
                        java.nio.file.Files.write(tmp, in.readAllBytes());
                        java.nio.file.Files.move(tmp, ow, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                    }
                }
            }
            if (java.nio.file.Files.exists(ow)) {
                for (JsonElement e : new com.google.gson.Gson().fromJson(
                        java.nio.file.Files.readString(ow, java.nio.charset.StandardCharsets.UTF_8),
                        com.google.gson.JsonObject.class).getAsJsonArray("rites")) {
                    all.add(e);
                }
            }

            // Entries from both files go through the same checks, so a fault in either file
            // refuses the whole load.
            for (JsonElement e : all) {
                Rite r = new Gson().fromJson(e, Rite.class);
                // Gson leaves circle null when the key is absent, so a missing circle fails here
                // just as an unknown one does.
                if (r.id == null || !java.util.List.of("stones", "hearth", "bowl", "well").contains(r.circle)) {
                    throw new IllegalStateException(
                            "a rite needs an id and a circle of stones, hearth, bowl or well: " + r.id);
                }
                if (r.offering.isEmpty()) {
                    throw new IllegalStateException(r.id + ": a rite needs an offering");
                }
                // a rite does exactly one thing: one of EFFECTS, or for a stepped rite one of Ritual.EFFECTS
                String does = r.does.size() == 1 ? r.does.keySet().iterator().next() : "";
                if (!EFFECTS.contains(does) && !(r.steps != null && r.steps.size() > 0
                        && Ritual.EFFECTS.contains(does))) {
                    throw new IllegalStateException(r.id + ": 'does' must be exactly one of " + EFFECTS
                            + " (or, for a stepped rite, " + Ritual.EFFECTS + ")");
                }
                if (r.steps == null) {
                    r.steps = new java.util.ArrayList<>();
                }
                if (r.roles == null) {
                    r.roles = new java.util.ArrayList<>();
                }
                if (r.with == null) {
                    r.with = new JsonObject();
                }
                // Gson loads whatever the JSON holds; the rest of the schema is checked here,
                // and a failing rite refuses the whole load.
                validateSteps(r);
                // put returns the earlier rite for a repeated id, so an id used in both files also
                // refuses the load.
                if (read.put(r.id, r) != null) {
                    throw new IllegalStateException("two rites share the id " + r.id);
                }
            }
            // Clear and putAll run only after the loop finishes without throwing, so the map never
            // holds a mix of old and new rites.
            rites.clear();
            rites.putAll(read);
            // An empty string means success; callers tell failure by any other text.
            return "";
        } catch (Exception e) {
            AurenBlot.LOG.error("Auren Blot: rites.json is refused, and the rites already loaded ({}) stand: {}",
                    rites.size(), e.toString());
            // Falls back to toString when the exception has no message, so a failure always
            // returns non-empty text.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
}
