/*
 * Turns the current lines and knots into one JSON object and writes it to the file named in the
 * config. build() emits each visible line's name, reach, health, tide level and state and its
 * points, then every knot whose lines are all visible, with rounded coordinates and kind. export()
 * serialises that object and writes it through a temporary file, remembering the last text written
 * so that an unchanged map is not written again unless forced.
 */
package xyz.fennerix.auren.otherworld;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;

/**
 * The lines and knots written out as a JSON map file: paths, health, tides and knot positions.
 * Hidden lines, and knots lying on them, are left out.
 */
public final class LineMap {

    private LineMap() {}

    /**
     * Text of the last successful write, compared against in export() to skip unchanged content.
     */
    private static String last = "";

    public static JsonObject build(MinecraftServer server) {
        JsonObject out = new JsonObject();
        JsonArray lines = new JsonArray();
        AedreData data = AedreData.get(server);
        for (Lines.Line l : Lines.all()) {
            if (l.hidden) continue; // hidden lines stay off the map
            JsonObject o = new JsonObject();
            o.addProperty("name", l.name);
            o.addProperty("reach", l.reach);
            // Rounds to two decimals: 0.8765 becomes 87.65, rounds to 88, and is written as 0.88.
            o.addProperty("health", Math.round(data.health(l) * 100) / 100.0);
            Wyrd.Tide tide = Wyrd.tide(server, l);
            o.addProperty("tide", Math.round(tide.level() * 100) / 100.0);
            o.addProperty("state", tide.state().name().toLowerCase());
            JsonArray pts = new JsonArray();
            for (double[] p : l.points) { JsonArray a = new JsonArray(); a.add(p[0]); a.add(p[1]); pts.add(a); }
            o.add("points", pts);
            lines.add(o);
        }
        out.add("lines", lines);

        JsonArray knots = new JsonArray();
        for (Knots.Knot k : Knots.all()) {
            boolean hidden = false;
            // One hidden line is enough to hide a knot; names with no matching line are ignored.
            for (String n : k.lines()) { Lines.Line l = Lines.byName(n); if (l != null && l.hidden) hidden = true; }
            if (hidden) continue; // knots on a hidden line stay off the map too
            JsonObject o = new JsonObject();
            // Knots are written at their designed position rounded to whole blocks, never at their
            // drifted spot.
            o.addProperty("x", Math.round(k.x()));
            o.addProperty("z", Math.round(k.z()));
            o.addProperty("kind", k.kind());
            knots.add(o);
        }
        out.add("knots", knots);
        return out;
    }

    /** Writes the map file atomically; unless forced, only with players online and only when the content changed. */
    public static void export(MinecraftServer server, boolean force) {
        // A blank file setting turns the export off just like the disabled flag.
        if (!Ow.on("lines.map") || OtherworldConfig.MAP_FILE.get().isBlank()) return;
        // A forced export skips both this check and the unchanged-content check.
        if (!force && server.m_7416_() == 0) return;
        JsonObject json = build(server);
        // The JSON is built and serialised before the comparison, so that work is done even when
        // nothing ends up written.
        String text = new GsonBuilder().create().toJson(json);
        if (!force && text.equals(last)) return;
        try {
            Path target = Paths.get(OtherworldConfig.MAP_FILE.get());
            Path parent = target.getParent();
            if (parent != null) Files.createDirectories(parent);
            // The text is written beside the target and then moved over it, so the target is only
            // ever replaced by a fully written file.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Set only after the move succeeds, so a failed write leaves the old text and the next
            // call tries again.
            last = text;
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; the export never throws to its caller.
            AurenMod.LOG.warn("Auren: could not write the line map: {}", e.toString());
        }
    }
}
