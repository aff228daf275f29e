/*
 * Loads the Dom's overworld places from three JSON files in its config directory into static
 * collections, and answers point-in-place queries against them. load copies a bundled default for
 * any missing file and then parses holm.json, islands.json and things.json in that order. Every
 * check is a circle test on x and z only, and each check that takes a dimension first requires the
 * overworld. saveThing is the one writer, and rewrites things.json from THINGS.
 */
package xyz.fennerix.dom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.loading.FMLPaths;

/** The Dom's places, read from its config directory: the Holm, the meeting islet, the areas,
    the islands and each island's Thing ring. Every place here is in the overworld. */
public final class Places {
    private Places() {}

    public record Circle(String name, int x, int z, int r) {
        /**
         * Inclusive of the rim. Example: a circle at (0,0) with r=10 holds (6,8), since 36 + 64 =
         * 100 ≤ 100. The double cast keeps r·r from overflowing int.
         */
        boolean has(double px, double pz) {
            return (px - x) * (px - x) + (pz - z) * (pz - z) <= (double) r * r;
        }
    }

    public record Island(String name, List<Circle> circles, BlockPos stocks, BlockPos exileLanding) {}

    public static final List<Circle> HOLM = new ArrayList<>();
    /**
     * Null until load succeeds in reading holm.json; onIslet and Holm's build and parley check for
     * that.
     */
    public static Circle islet;
    public static final Map<String, Circle> AREAS = new HashMap<>();
    public static final List<Island> ISLANDS = new ArrayList<>();

    static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("auren-dom");
    }

    /** Writes the bundled default for any missing file, never over an existing one, then reads
        all three. Returns "" on success, else the error; what was loaded before it stands. */
    public static String load() {
        // Each collection is cleared just before it is refilled. A failure in a later file leaves
        // the earlier collections already replaced and the later ones as they were.
        try {
            Files.createDirectories(dir());
            for (var name : List.of("holm.json", "islands.json", "things.json")) {
                var f = dir().resolve(name);
                // An existing file is never overwritten, so edits made on the server persist
                // across restarts.
                if (!Files.exists(f)) try (InputStream in = Places.class.getResourceAsStream("/defaults/" + name)) {
                    var tmp = f.resolveSibling(name + ".tmp");
                    Files.write(tmp, in.readAllBytes());
                    Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            var g = new Gson();
            var h = g.fromJson(Files.readString(dir().resolve("holm.json"), StandardCharsets.UTF_8), JsonObject.class);
            HOLM.clear();
            // Each region is named from its own "name" field.
            for (var e : h.getAsJsonArray("regions")) HOLM.add(circle(e.getAsJsonObject(), e.getAsJsonObject().get("name").getAsString()));
            // The islet circle always carries the fixed name "the meeting islet", whatever the
            // file says.
            islet = circle(h.getAsJsonObject("islet"), "the meeting islet");
            AREAS.clear();
            for (var a : h.getAsJsonObject("areas").entrySet()) AREAS.put(a.getKey(), circle(a.getValue().getAsJsonObject(), a.getKey()));

            var is = g.fromJson(Files.readString(dir().resolve("islands.json"), StandardCharsets.UTF_8), JsonObject.class);
            ISLANDS.clear();
            for (var e : is.getAsJsonArray("islands")) {
                var o = e.getAsJsonObject();
                var cs = new ArrayList<Circle>();
                // Every circle of an island takes the island's name.
                for (var c : o.getAsJsonArray("circles")) cs.add(circle(c.getAsJsonObject(), o.get("name").getAsString()));
                // stocks and exileLanding may be absent or JSON null; pos then gives null.
                ISLANDS.add(new Island(o.get("name").getAsString(), cs, pos(o.get("stocks")), pos(o.get("exileLanding"))));
            }
            var th = g.fromJson(Files.readString(dir().resolve("things.json"), StandardCharsets.UTF_8), JsonObject.class);
            THINGS.clear();
            for (var t : th.getAsJsonObject("rings").entrySet()) THINGS.put(t.getKey(), pos(t.getValue()));
            return "";
        } catch (Exception e) {
            AurenDom.LOG.error("auren-dom: a places file is refused; what was loaded stands: {}", e.toString());
            return e.toString();
        }
    }

    // ── each island's Thing ring, from things.json; saveThing writes it back ──
    public static final Map<String, BlockPos> THINGS = new HashMap<>();

    /** Records an island's Thing ring and rewrites things.json; a failed write is logged. */
    public static void saveThing(String island, BlockPos at) {
        // Memory is updated first, so a failed write still leaves the new ring in use until the
        // next load.
        THINGS.put(island, at);
        var rings = new JsonObject();
        // Serialises every ring, not just the changed one, because the whole file is replaced.
        THINGS.forEach((k, p) -> { var o = new JsonObject(); o.addProperty("x", p.m_123341_()); o.addProperty("y", p.m_123342_()); o.addProperty("z", p.m_123343_()); rings.add(k, o); });
        var root = new JsonObject();
        root.addProperty("_", "Each island's Thing ring (gameplan E2), written by /dom thing build.");
        root.add("rings", rings);
        try {
            var f = dir().resolve("things.json");
            var tmp = dir().resolve("things.json.tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(root));
            // Written to a temp file and moved into place in one step, so things.json is never
            // half-written.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            AurenDom.LOG.error("auren-dom: things.json not written: {}", e.toString());
        }
    }
    private static Circle circle(JsonObject o, String name) {
        return new Circle(name, o.get("x").getAsInt(), o.get("z").getAsInt(), o.get("r").getAsInt());
    }
    private static BlockPos pos(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        var o = e.getAsJsonObject();
        return new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
    }

    public static boolean onIslet(String dim, double x, double z) {
        // Null-safe when the islet is not loaded; any other dimension is false.
        return dim.equals("minecraft:overworld") && islet != null && islet.has(x, z);
    }

    public static boolean onHolm(String dim, double x, double z) {
        if (!dim.equals("minecraft:overworld")) return false;
        for (var c : HOLM) if (c.has(x, z)) return true;
        return false;
    }

    /**
     * Has no dimension check. Islands are tried in file order and the first one with a matching
     * circle wins; returns null when none match.
     */
    public static Island islandAt(double x, double z) {
        for (var i : ISLANDS)
            for (var c : i.circles) if (c.has(x, z)) return i;
        return null;
    }
}
