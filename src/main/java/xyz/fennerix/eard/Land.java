/*
 * Loads the operator's JSON files (line kinds, named places, the seven seals) and the Stone-line
 * points from config into static state. It also installs the rules that bend line strength and
 * hide the Stone-line. load() builds everything into local collections first and copies it into
 * the shared fields only once every file has parsed and passed its checks. The strength rule reads
 * kinds, places, stone and pumped, so it sees the new values as soon as a reload succeeds.
 * refreshPumped must run to update which lines are pumped.
 */
package xyz.fennerix.eard;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The operator files: which lines are the Crown's, which are folks' lines,
 * where you can get rich and where you cannot, the hidden Stone-line and the
 * seal table. Every one of them reloadable.
 * A bad reload leaves the land as it was.
 */
public final class Land {
    private Land() {}

    public static final class Seal {
        public String id;
        public String name;
        public String god;
        public String beneath;
        public int number;
        public Integer x;
        public Integer z;
    }

    public static final class Place {
        public String name;
        /** rich, cursed or forsaken. */
        public String kind;
        public int x;
        public int z;
        public int radius;
        /** Epoch second until which this place holds; 0 forever. */
        public transient long until;
    }

    /** Line name to "folk" / "crown". Anything absent is a line of the folk. */
    static final Map<String, String> kinds = new HashMap<>();
    static final List<Place> places = new ArrayList<>();
    /** Seals in their file's order. */
    static final Map<String, Seal> seals = new LinkedHashMap<>();
    /** The hidden line's path, as a polyline of x,z points. */
    private static double[][] stone = new double[0][];
    /**
     * Replaced as a whole by refreshPumped and never changed in place.
     */
    private static Set<String> pumped = Set.of();

    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("eard");
    }

    /**
     * (Re)load everything. Returns "" on success, otherwise the reason, and
     * then nothing has changed.
     */
    public static String load() {
        try {
            Files.createDirectories(dir());
            Gson gson = new Gson();

            Map<String, String> k = new HashMap<>();
            // Each entry needs a name and a kind. A missing field throws, which the catch below
            // turns into a refusal.
            for (JsonElement e : read("lines.json").getAsJsonArray("lines")) {
                JsonObject o = e.getAsJsonObject();
                String kind = o.get("kind").getAsString();
                if (!kind.equals("folk") && !kind.equals("crown")) {
                    throw new IllegalStateException("lines.json: kind must be folk or crown, not " + kind);
                }
                k.put(o.get("name").getAsString(), kind);
            }

            List<Place> p = new ArrayList<>();
            for (JsonElement e : read("places.json").getAsJsonArray("places")) {
                Place place = gson.fromJson(e, Place.class);
                // Only rich, cursed and forsaken pass. Cursed changes nothing in the strength rule
                // here.
                if (!List.of("rich", "cursed", "forsaken").contains(place.kind)) {
                    throw new IllegalStateException("places.json: unknown kind " + place.kind);
                }
                p.add(place);
            }

            Map<String, Seal> s = new LinkedHashMap<>();
            for (JsonElement e : read("seals.json").getAsJsonArray("seals")) {
                Seal seal = gson.fromJson(e, Seal.class);
                // Seals are keyed by id, so duplicates collapse: eight entries with two sharing an
                // id count as seven and pass the check.
                s.put(seal.id, seal);
            }
            if (s.size() != 7) {
                throw new IllegalStateException("seals.json must hold the seven seals, found " + s.size());
            }

            List<double[]> pts = new ArrayList<>();
            for (String raw : EardConfig.STONE_LINE.get()) {
                // The config validator already guarantees exactly one comma with whole numbers on
                // each side.
                String[] xz = raw.split(",");
                pts.add(new double[] {Double.parseDouble(xz[0].trim()), Double.parseDouble(xz[1].trim())});
            }

            // Reached only when every file has parsed and passed its checks. Any earlier exception
            // leaves kinds, places, seals and stone as they were.
            kinds.clear();
            kinds.putAll(k);
            places.clear();
            places.addAll(p);
            seals.clear();
            seals.putAll(s);
            stone = pts.toArray(new double[0][]);
            return "";
        } catch (Exception e) {
            AurenEard.LOG.error("Auren Eard: config/auren/eard could not be read; the land keeps what it had: {}",
                    e.toString());
            // Falls back to the exception's own text when it has no message, so the reply is never
            // empty on failure.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    private static JsonObject read(String name) throws IOException {
        Path file = dir().resolve(name);
        if (!Files.exists(file)) {
            // A missing file is seeded from the jar's /defaults copy. If there is no copy, the
            // IOException becomes a refused reload.
            try (InputStream in = Land.class.getResourceAsStream("/defaults/" + name)) {
                if (in == null) {
                    throw new IOException("no default for " + name);
                }
                // Writing to a .tmp sibling and moving it atomically means the real name never
                // holds a half-written file.
                Path tmp = file.resolveSibling(name + ".tmp");
                Files.write(tmp, in.readAllBytes());
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        // A file that does not hold a JSON object makes the caller's getAsJsonArray throw, which
        // load reports as the reason.
        return new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
    }

    /** 1.0 standing on the hidden line, fading to 0 over the reach. Nothing without a path. */
    static double stoneCloseness(double x, double z) {
        // One point makes no segment, so the line counts as absent.
        if (stone.length < 2) return 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < stone.length; i++) {
            double ax = stone[i][0], az = stone[i][1], bx = stone[i + 1][0], bz = stone[i + 1][1];
            double dx = bx - ax, dz = bz - az;
            double len = dx * dx + dz * dz;
            // Projects the point onto each segment, clamping the projection parameter to between 0
            // and 1 so the nearest point stays on the segment. A zero-length segment falls back to
            // its start point.
            double t = len < 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / len));
            double px = ax + t * dx - x, pz = az + t * dz - z;
            best = Math.min(best, px * px + pz * pz);
        }
        double reach = EardConfig.STONE_REACH.get();
        double d = Math.sqrt(best);
        // With reach 160, a point 40 blocks from the line scores 1 - 40/160 = 0.75, and anything
        // 160 or more blocks away scores 0.
        return d >= reach ? 0 : 1 - d / reach;
    }

    static boolean hasStoneLine() {
        return stone.length >= 2;
    }

    @Nullable
    static Place placeAt(double x, double z) {
        // The clock is read only when there are places. The first place in file order whose circle
        // contains the point wins, even if others overlap it.
        long now = places.isEmpty() ? 0 : System.currentTimeMillis() / 1000;
        for (Place p : places) {
            // An until of 0 means the place never expires.
            if (p.until != 0 && p.until < now) continue;
            double dx = x - p.x, dz = z - p.z;
            if (dx * dx + dz * dz <= (double) p.radius * p.radius) return p;
        }
        return null;
    }

    /** Refresh which lines have a pump-works on them. */
    static void refreshPumped(MinecraftServer server) {
        // The values of the siphon map are line names. The empty name is dropped so it never
        // counts as a pumped line.
        Set<String> lines = new HashSet<>(AurenApi.siphons(server).values());
        lines.remove("");
        pumped = Set.copyOf(lines);
    }

    static boolean isPumped(String line) {
        // Needs both: a pumped folk line is never capped.
        return "crown".equals(kinds.get(line)) && pumped.contains(line);
    }

    static void registerRules() {
        // Each strength rule receives the current strength and returns the new one. Outside the
        // level keyed Level.f_46428_ it returns strength unchanged.
        AurenApi.STRENGTH.add((level, line, x, z, strength) -> {
            if (level.m_46472_() != Level.f_46428_) return strength;
            double hidden = stoneCloseness(x, z);
            // The hidden line only raises strength, and it does so even when kinds are disabled.
            if (hidden > 0) strength = Math.max(strength, hidden);
            if (!EardConfig.KINDS.get()) return strength;
            // A pumped Crown line is capped; near the hidden line nothing is capped.
            if (line != null && hidden <= 0 && isPumped(line)) {
                strength = Math.min(strength, EardConfig.PUMPED_CAP.get());
            }
            Place p = placeAt(x, z);
            if (p != null) {
                // Rich multiplies after the cap, so 0.8 becomes 0.92. Forsaken pulls strength down
                // to at most 0.05.
                if (p.kind.equals("rich")) strength *= 1.15;
                else if (p.kind.equals("forsaken")) strength = Math.min(strength, 0.05);
            }
            return strength;
        });
        // The hidden line is never shown.
        AurenApi.UNSEEN.add((level, x, z) -> level.m_46472_() == Level.f_46428_
                && stoneCloseness(x, z) > 0);
    }
}
