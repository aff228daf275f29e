/*
 * Loads the galdor tables from JSON files in the config directory, first copying a bundled default
 * into place for any file that is not there yet, and checks them against fixed lists and against
 * each other. load() builds every table in local maps and copies them into the public static maps
 * only after every check passes, so a bad edit leaves the previous tables in force. The problem
 * string records the outcome, and sound() combines it with a non-empty lineage table to tell
 * callers whether the data can be used. Shipped gods are merged into the configured god table
 * before its cross-references are checked.
 */
package xyz.fennerix.galdor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The galdor tables: lineages, gods, deepenings and paths, read from config/auren/galdor
 * (shipped defaults are written there the first time) and checked against each other.
 */
public final class Data {
    private Data() {}

    /** The eight lines. */
    public static final List<String> LINEAGES = List.of(
            "eadweard", "morgen", "icca", "grendel", "ivarr", "regin", "naedre", "rinc");
    /** The line that must stain x2. */
    public static final String NAEDRE = "naedre";
    /** Unblooded: has no art. */
    public static final String RINC = "rinc";

    /**
     * Gson fills these fields by name from each entry of the "lineages" array. A field missing
     * from the JSON keeps its initial value here, so an entry without "stain" gets 1.0.
     */
    public static final class Lineage {
        public String id;
        public String name;
        public String folk;
        public Map<String, Double> attributes = new LinkedHashMap<>();
        public List<String> effects = new ArrayList<>();
        public List<String> flags = new ArrayList<>();
        public String firstArt = "";
        public String secondArt = "";
        public Map<String, Double> sources = new LinkedHashMap<>();
        /**
         * load requires exactly 2.0 for naedre and accepts any value for the other lines.
         */
        public double stain = 1.0;
        public LineageOtherworld otherworld = new LineageOtherworld();
    }

    /** A line's lean: its favoured witness, its founder, and the two lean factors. */
    public static final class LineageOtherworld {
        public String favouredWitness = "";
        public String founder = "";
        public List<String> kindLean = new ArrayList<>();
        public List<String> riteLean = new ArrayList<>();
        /**
         * load accepts kindLeanFactor only in 0.5 to 1.5 and riteLeanFactor only in 0.5 to 2.0,
         * bounds included.
         */
        public double kindLeanFactor = 1.0;
        public double riteLeanFactor = 1.0;
        public boolean suggestion = true;
    }

    public static final class Ability { public String id, name; public int cost, cooldown; }

    public static final class God {
        public String id, name, epithet, affinity, symbol, animal, principle, resonance;
        public String trial;
        public String offering;
        /**
         * A god whose JSON entry has no signAt keeps 20.
         */
        public int signAt = 20;
        public List<Ability> abilities = new ArrayList<>();
        public Ability ultimate;
        /** The id of the god this one is an aspect of, or empty. */
        public String aspect_of = "";
        public boolean firstborn = false;
        public boolean secondborn = false;
        /** One of the Seven Witnesses. */
        public boolean witness = false;
        public String folk = "";
        public String crown = "";
        public String prayer = "";
        public String failing = "";
        /** One of SEALS, or empty. */
        public String seal = "";
        /** One of ANSWERS. */
        public String answers = "anyone";
        public String trial_arena = "";
        public String voice = "";
        public String sacred_animal_entity = "";
        public String festival = "";
        /** #rrggbb colours. */
        public List<String> colours = new ArrayList<>();
        public List<String> offerings = new ArrayList<>();
        public List<String> asks = new ArrayList<>();
        public List<String> geasa = new ArrayList<>();
        public List<String> gifts = new ArrayList<>();
    }

    public static final List<String> SEALS = List.of(
            "witness", "observatory", "root_cathedral", "thunder",
            "drowned_archive", "names", "unfinished_hour");

    /** Who a rite to a god is heard from. */
    public static final List<String> ANSWERS =
            List.of("anyone", "marked_in_chamber", "anyone_at_shrine");

    /** The gift kinds a god may give: never coin or Renown. */
    public static final List<String> GIFT_KINDS = List.of(
            "hunch", "formula", "fragment", "land_blessing", "relic_reforged",
            "tide_turned", "toll_eased", "home_ward", "standing");

    /** A deepening, stage 3 to 6. */
    public static final class Stage {
        /**
         * Deepenings are keyed by stage in the stages map. load rejects any stage outside 3 to 6,
         * and a later entry with the same stage replaces the earlier one.
         */
        public int stage, drawing, bond, rung;
    }

    /** A namespace: its lineages, its patrons, its rites and its stage.
     *  Tables cross-check: a patron must be a god, a lineage a line. */
    public static final class Path {
        public String namespace, name;
        public List<String> lineages = new ArrayList<>();
        public List<String> patrons = new ArrayList<>();
        public List<String> rites = new ArrayList<>();
        /**
         * paths.json entries without a stage keep 2. load does not range-check this value.
         */
        public int stage = 2;
    }

    /**
     * These maps are keyed by id, and LinkedHashMap keeps the order the files give. load replaces
     * their contents only after every check has passed.
     */
    public static final Map<String, Lineage> lineages = new LinkedHashMap<>();
    public static final Map<String, God> gods = new LinkedHashMap<>();
    public static final Map<Integer, Stage> stages = new LinkedHashMap<>();
    public static final Map<String, Path> paths = new LinkedHashMap<>();
    /** Art costs, read from the "arts" object of lineages.json. */
    public static final Map<String, Double> artCosts = new LinkedHashMap<>();

    /** Empty when the last load held together; otherwise why it did not. */
    private static String problem = "";

    /**
     * Resolves config/auren/galdor under the configuration directory reported by the mod loader.
     */
    public static java.nio.file.Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("galdor");
    }

    /** @return the problem, empty when sound. */
    public static String load() {
        // The problem is cleared first, so a successful reload clears an earlier failure.
        problem = "";
        try {
            Files.createDirectories(dir());
            JsonObject l = read("lineages.json");
            JsonObject g = read("gods.json");
            JsonObject s = read("stages.json");
            JsonObject p = read("paths.json");

            Map<String, Lineage> ls = new LinkedHashMap<>();
            Gson gson = new Gson();
            for (JsonElement e : l.getAsJsonArray("lineages")) {
                Lineage x = gson.fromJson(e, Lineage.class);
                // A line id outside LINEAGES stops the load. If the same id appears twice, put
                // keeps the later entry.
                if (!LINEAGES.contains(x.id)) throw new IllegalStateException("lineages.json names an unknown lineage: " + x.id);
                ls.put(x.id, x);
            }
            // Every one of the eight lines must be present, so a file that leaves out rinc fails
            // here.
            for (String id : LINEAGES) if (!ls.containsKey(id)) throw new IllegalStateException("lineages.json is missing " + id);
            // A lean factor outside its bounds is refused here, where it can still say which line broke.
            for (Lineage x : ls.values()) {
                // An explicit null otherworld in the JSON is replaced with defaults, with both
                // factors at 1.0, so the bound check below never reads null. A missing key already
                // keeps the field initialiser.
                if (x.otherworld == null) x.otherworld = new LineageOtherworld();
                // For example, a riteLeanFactor of 2.0 passes while 2.1 fails, and a
                // kindLeanFactor of 1.6 fails even though it would be a valid rite factor.
                if (x.otherworld.kindLeanFactor < 0.5 || x.otherworld.kindLeanFactor > 1.5
                        || x.otherworld.riteLeanFactor < 0.5 || x.otherworld.riteLeanFactor > 2.0)
                    throw new IllegalStateException("lineages.json: " + x.id
                            + ".otherworld leans out of bounds (0.5..1.5, 0.5..2)");
            }
            // This is an exact comparison, so a stain of 2.0 passes and 1.99 stops the load.
            if (ls.get(NAEDRE).stain != 2.0) throw new IllegalStateException("the N\u01e3dre's line must stain x2 (found " + ls.get(NAEDRE).stain + ")");
            if (!ls.get(RINC).firstArt.isEmpty() || !ls.get(RINC).secondArt.isEmpty())
                throw new IllegalStateException("Rinc is unblooded and has no art");

            Map<String, God> gs = new LinkedHashMap<>();
            for (JsonElement e : g.getAsJsonArray("gods")) {
                God x = gson.fromJson(e, God.class);
                // A god must have an id, at least one ability and an ultimate before it enters the
                // map. A duplicate id replaces the earlier entry.
                if (x.id == null || x.abilities.isEmpty() || x.ultimate == null)
                    throw new IllegalStateException("gods.json: a god needs an id, abilities and an ultimate");
                gs.put(x.id, x);
            }
            // The merge runs before validation, so shipped gods and the fields copied from them
            // are checked too.
            mergeShipped(gs);
            validateGods(gs);

            Map<Integer, Stage> ss = new LinkedHashMap<>();
            for (JsonElement e : s.getAsJsonArray("deepenings")) {
                Stage x = gson.fromJson(e, Stage.class);
                // A stage outside 3 to 6 rejects the whole file, not just that entry.
                if (x.stage < 3 || x.stage > 6) throw new IllegalStateException("stages.json: a deepening is stage 3 to 6");
                ss.put(x.stage, x);
            }

            Map<String, Path> ps = new LinkedHashMap<>();
            for (JsonElement e : p.getAsJsonArray("paths")) {
                Path x = gson.fromJson(e, Path.class);
                for (String id : x.lineages) if (!LINEAGES.contains(id)) throw new IllegalStateException("paths.json: unknown lineage " + id);
                for (String id : x.patrons) if (!gs.containsKey(id)) throw new IllegalStateException("paths.json: unknown god " + id);
                // Every lineage and patron named by a path must already be known, and patrons are
                // checked against the merged god map. A duplicate namespace keeps the later path.
                ps.put(x.namespace, x);
            }

            Map<String, Double> costs = new LinkedHashMap<>();
            JsonObject arts = l.getAsJsonObject("arts");
            // The "arts" object is optional, and without it artCosts ends up empty. A value that
            // is not numeric makes getAsDouble throw, which fails the whole load.
            if (arts != null) for (String k : arts.keySet()) costs.put(k, arts.get(k).getAsDouble());

            // Only once everything has been checked are the tables replaced.
            lineages.clear(); lineages.putAll(ls);
            gods.clear(); gods.putAll(gs);
            stages.clear(); stages.putAll(ss);
            paths.clear(); paths.putAll(ps);
            artCosts.clear(); artCosts.putAll(costs);
        } catch (Exception e) {
            // The exception's own message is preferred. An exception without one falls back to
            // toString, so problem never ends up empty after a failure.
            problem = e.getMessage() == null ? e.toString() : e.getMessage();
            AurenGaldor.LOG.error("Auren Galdor: the data in config/auren/galdor does not hold together, and NOTHING of galdor will run until it does: {}", problem);
        }
        // Returns the empty string on success, so callers can test isEmpty() on the result.
        return problem;
    }

    /** Whether the data loaded and is in force. */
    public static boolean sound() { return problem.isEmpty() && !lineages.isEmpty(); }

    static JsonObject read(String name) throws IOException {
        java.nio.file.Path file = dir().resolve(name);
        // The bundled default is copied only when the file is absent, so an existing or edited
        // file is never overwritten.
        if (!Files.exists(file)) try (InputStream in = Data.class.getResourceAsStream("/defaults/" + name)) {
            if (in == null) throw new IOException("no default for " + name);
            // The file is written to a sibling .tmp and then moved into place atomically, so a
            // half-written config never sits under the real name for the next read.
            java.nio.file.Path tmp = file.resolveSibling(name + ".tmp");
            Files.write(tmp, in.readAllBytes());
            Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
        return new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Merges the shipped gods in: missing gods are added, and gods without a folk take the shipped tellings. */
    static void mergeShipped(Map<String, God> gs) throws IOException {
        // Reads the god list from the bundled resource, not from the copy in the config directory.
        try (InputStream in = Data.class.getResourceAsStream("/defaults/gods.json")) {
            // With no bundled gods.json the configured table is left exactly as read.
            if (in == null) return;
            JsonObject shipped = new Gson().fromJson(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : shipped.getAsJsonArray("gods")) {
                God d = new Gson().fromJson(e, God.class);
                God have = gs.get(d.id);
                // A shipped god missing from the configuration is added whole.
                if (have == null) { gs.put(d.id, d); continue; }
                // A god whose folk is already set is kept as written.
                if (have.folk != null && !have.folk.isEmpty()) continue;
                // A null aspect_of becomes empty while any configured value is kept. Every field
                // listed below is overwritten from the shipped entry, while id, name, abilities,
                // ultimate and the other unlisted fields stay as configured.
                have.aspect_of = have.aspect_of == null ? "" : have.aspect_of;
                have.firstborn = d.firstborn;
                have.secondborn = d.secondborn;
                have.witness = d.witness;
                have.folk = d.folk;
                have.crown = d.crown;
                have.prayer = d.prayer;
                have.failing = d.failing;
                have.seal = d.seal;
                have.answers = d.answers;
                have.trial_arena = d.trial_arena;
                have.voice = d.voice;
                have.sacred_animal_entity = d.sacred_animal_entity;
                have.festival = d.festival;
                have.colours = d.colours;
                have.offerings = d.offerings;
                have.asks = d.asks;
                have.geasa = d.geasa;
                have.gifts = d.gifts;
            }
        }
    }

    /** Every cross-reference the god table must honour; a failure here stops the load. */
    static void validateGods(Map<String, God> gs) {
        // Every god is checked, whether it came from the configuration or from the shipped merge.
        for (God g : gs.values()) {
            // aspect shapes: the parent exists and is not the god itself.
            if (g.aspect_of == null) g.aspect_of = "";
            // For example, aspect_of "nera" fails on a god with id "nera", and it also fails when
            // no god "nera" exists.
            if (!g.aspect_of.isEmpty() && (!gs.containsKey(g.aspect_of) || g.aspect_of.equals(g.id)))
                throw new IllegalStateException("gods.json: " + g.id + " is an aspect of unknown " + g.aspect_of);
            // An empty seal is allowed, and any other seal must be one of SEALS.
            if (!g.seal.isEmpty() && !SEALS.contains(g.seal))
                throw new IllegalStateException("gods.json: " + g.id + " names an unknown seal " + g.seal);
            if (!ANSWERS.contains(g.answers))
                throw new IllegalStateException("gods.json: " + g.id + " answers must be one of " + ANSWERS);
            // Each colour must be a hash followed by exactly six hex digits, so "#1a2B3c" passes
            // and "#abc" fails.
            for (String c : g.colours) if (!c.matches("#[0-9a-fA-F]{6}"))
                throw new IllegalStateException("gods.json: " + g.id + " colour " + c);
            // Gifts only, never coin or Renown.
            for (String k : g.gifts) if (!GIFT_KINDS.contains(k))
                throw new IllegalStateException("gods.json: " + g.id + " gift " + k
                        + " (gods never give coin or Renown)");
            // A god marked as a witness needs at least one ask, at least one geas and a trial
            // arena.
            if (g.witness && (g.asks.isEmpty() || g.geasa.isEmpty() || g.trial_arena.isEmpty()))
                throw new IllegalStateException("gods.json: Witness " + g.id + " needs asks, geasa and a Trial");
        }
        // All seven named witnesses must exist and be marked as witnesses, so a god with one of
        // these ids but witness false still stops the load.
        for (String w : List.of("thalara", "dhruven", "ashvara", "vayun", "nera", "morveth", "solith"))
            if (!gs.containsKey(w) || !gs.get(w).witness)
                throw new IllegalStateException("gods.json: the Seven Witnesses must all be present (" + w + ")");
    }

    /** Every god the tables will answer for. */
    public static Set<String> godIds() { return gods.keySet(); }
}
