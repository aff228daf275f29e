/*
 * Reads the ley lines and a few tuning numbers from a JSON config into one static snapshot that
 * every other method reads. load() writes a template if the file is missing and parses it with
 * snake_case keys. It then drops malformed lines, clamps the numbers, swaps the snapshot in and
 * hands the lines to Knots.compute. A failed read keeps the previous snapshot. nearest() projects
 * a point onto every segment of every line, and felt() keeps that result only within the line's
 * reach.
 */
package xyz.fennerix.auren.aedre;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.otherworld.Knots;

/**
 * The ley lines themselves, read from `config/auren/aedre.json`. Each line is a path of `[x, z]`
 * points in the overworld with a reach; it is felt within that distance of any point along the path.
 *
 * With no lines here the module is off everywhere.
 */
public final class Lines {
    private Lines() {}

    /**
     * Filled by Gson through the implicit no-arg constructor, so any field the JSON omits keeps
     * the default shown here; keys are snake_case, e.g. refillPerHour is read from
     * "refill_per_hour".
     */
    public static final class Line {
        /** Matches the line's name in the web app (The Wyrd, The Deep Seam, ...). */
        public String name = "";
        /** How far either side of the path this line is felt, in blocks. */
        public double reach = 160;
        /** The path, as `[x, z]` points in the overworld. At least two. */
        public List<double[]> points = new ArrayList<>();
        /**
         * capacity, refillPerHour and hidden are not checked or clamped by load().
         */
        public int capacity = 60;
        public int refillPerHour = 4;
        public boolean hidden = false;
    }

    /**
     * Mirrors the top-level JSON object; the template's "_" notes have no matching field, so Gson
     * ignores them.
     */
    private static final class File {
        double manaPerWylm = 100;
        double thin = 0.15;
        double dryCost = 1.5;
        double stoneBoost = 1.25;
        List<Line> lines = new ArrayList<>();
    }

    /**
     * distance is measured to (x, z), the closest point on the path; alongX/alongZ is the unit
     * direction of the segment holding that point, or (1, 0) when that segment has zero length.
     */
    public record Near(Line line, double distance, double x, double z, double alongX, double alongZ) {
        /** 1 on the line, easing smoothly down to 0 at its reach. */
        public double closeness() {
            // A smoothstep of the clamped ratio: with reach 160 and distance 80, t = 0.5 and
            // closeness 0.5; at distance 40, t = 0.75 and closeness 0.84375; at or past the reach
            // it is 0.
            double t = Math.max(0.0, Math.min(1.0, 1.0 - distance / line.reach));
            return t * t * (3.0 - 2.0 * t);
        }
    }

    /**
     * The naming policy is what maps camelCase fields such as manaPerWylm to keys such as
     * "mana_per_wylm".
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Written verbatim on first run; its "lines" is empty, so a fresh install starts with the
     * module off.
     */
    private static final String TEMPLATE = """
            {
              "_": [
                "The \u01e2dre. Each line is a path of [x, z] points in the overworld, named as the web app names it",
                "(The Wyrd, The Deep Seam, ...). reach is how many blocks to either side it is felt.",
                "With no lines here the module is off. /auren admin aedre reload re-reads this file.",
                "An example, to be replaced with where the line really runs:",
                "  { \\"name\\": \\"The Wyrd\\", \\"reach\\": 160, \\"points\\": [[-400, 120], [0, 80], [350, -60]] }"
              ],
              "mana_per_wylm": 100,
              "thin": 0.15,
              "dry_cost": 1.5,
              "stone_boost": 1.25,
              "lines": []
            }
            """;

    /**
     * Replaced whole by one assignment, so readers see either the old or the new snapshot, never a
     * mix; until load() succeeds it holds defaults and no lines.
     */
    private static File file = new File();

    public static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("aedre.json");
    }

    /** Loads the lines from disk, creating a template on first run. Returns a status line. */
    public static String load() {
        Path path = configFile();
        try {
            // An existing file is never overwritten, only created when absent.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, TEMPLATE, StandardCharsets.UTF_8);
            }
            File read = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), File.class);
            // Gson yields null for empty input, which is turned into a parse error so the catch
            // below keeps the old snapshot.
            if (read == null) throw new JsonParseException("empty file");
            // Covers an explicit "lines": null; an absent key keeps the field's default list.
            if (read.lines == null) read.lines = new ArrayList<>();

            // Named, pathed, with a reach: anything less is a mistake we say out loud.
            List<String> dropped = new ArrayList<>();
            // The `!(l.reach > 0)` form also rejects NaN, which `l.reach <= 0` would let through.
            read.lines.removeIf(l -> {
                boolean bad = l == null || l.name == null || l.name.isBlank()
                        || l.points == null || l.points.size() < 2
                        || l.points.stream().anyMatch(p -> p == null || p.length != 2)
                        || !(l.reach > 0);
                if (bad) dropped.add(l == null || l.name == null ? "(unnamed)" : l.name);
                return bad;
            });

            // Clamps: manaPerWylm and dryCost and stoneBoost at least 1, thin into [0, 1], so a
            // thin of 1.4 becomes 1 and -0.2 becomes 0.
            read.manaPerWylm = Math.max(1, read.manaPerWylm);
            read.thin = Math.max(0, Math.min(1, read.thin));
            read.dryCost = Math.max(1, read.dryCost);
            read.stoneBoost = Math.max(1, read.stoneBoost);

            // Only reached after parsing and filtering succeed, so an error anywhere above leaves
            // both the snapshot and Knots untouched.
            file = read;
            Knots.compute(read.lines);

            // E.g. two good lines give "2 line(s): The Wyrd, The Deep Seam".
            String what = read.lines.isEmpty() ? "no lines (the \u01e2dre is off)"
                    : read.lines.size() + " line(s): "
                            + String.join(", ", read.lines.stream().map(l -> l.name).toList());
            if (!dropped.isEmpty()) {
                what += "; IGNORED " + dropped + " (a line needs a name, a reach and at least two [x, z] points)";
                AurenMod.LOG.warn("Auren: aedre.json: ignored {}", dropped);
            }
            return what;
        } catch (IOException | JsonParseException e) {
            AurenMod.LOG.warn("Auren: {} could not be read ({}); keeping the lines already loaded",
                    path, e.toString());
            return "NOT reloaded: " + e.getMessage();
        }
    }

    /**
     * Hands out the snapshot's own list, not a copy.
     */
    public static List<Line> all() {
        return file.lines;
    }

    /** For the tests only: replace the lines in memory. */
    public static void setForTest(List<Line> lines) {
        // A fresh File, so the tuning numbers go back to their defaults, and the lines are taken
        // without load()'s checks.
        File f = new File();
        f.lines = new ArrayList<>(lines);
        file = f;
        Knots.compute(f.lines);
    }

    public static boolean active() {
        return !file.lines.isEmpty();
    }

    public static double manaPerWylm() {
        return file.manaPerWylm;
    }

    public static double thin() {
        return file.thin;
    }

    public static double dryCost() {
        return file.dryCost;
    }

    public static double stoneBoost() {
        return file.stoneBoost;
    }

    @Nullable
    public static Line byName(String name) {
        // Exact, case-sensitive match; with duplicate names the first in file order wins.
        for (Line l : file.lines) if (l.name.equals(name)) return l;
        return null;
    }

    /** The nearest line to a point, however far. */
    @Nullable
    public static Near nearest(double x, double z) {
        Near best = null;
        for (Line line : file.lines) {
            // Walks each consecutive pair of points as one segment, so n points give n - 1
            // segments.
            for (int i = 0; i + 1 < line.points.size(); i++) {
                double ax = line.points.get(i)[0];
                double az = line.points.get(i)[1];
                double bx = line.points.get(i + 1)[0];
                double bz = line.points.get(i + 1)[1];
                double dx = bx - ax, dz = bz - az;
                double len2 = dx * dx + dz * dz;
                // t is the projection of the point onto the segment, clamped to its ends: for
                // (0,0)-(10,0) and point (5,3), t = 0.5, giving (5,0) and d = 3; for point (15,4),
                // t clamps from 1.5 to 1, giving (10,0) and d ≈ 6.4.
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / len2));
                double px = ax + t * dx, pz = az + t * dz;
                double d = Math.hypot(x - px, z - pz);
                // Strict less-than, so on a tie the earlier line and segment are kept.
                if (best == null || d < best.distance) {
                    double len = Math.sqrt(len2);
                    best = new Near(line, d, px, pz,
                            len == 0 ? 1 : dx / len,   // along the segment's own direction
                            len == 0 ? 0 : dz / len);
                }
            }
        }
        // Null only when no lines are loaded.
        return best;
    }

    /** The nearest line the rules apply to, or null where nothing is felt. */
    @Nullable
    public static Near felt(double x, double z) {
        Near near = nearest(x, z);
        // A distance exactly equal to the reach still counts as felt.
        if (near == null || near.distance > near.line.reach) return null;
        return near;
    }
}
