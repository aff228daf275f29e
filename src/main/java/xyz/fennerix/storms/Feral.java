/*
 * Reads auren-feral.json from the config directory and decides whether a point is wild. Every
 * query goes through refresh, which throttles disk checks and reparses only when the file's
 * modification time changes. The parsed rectangles and storm tunables are static state shared by
 * all callers. cape and shear add the boosts only at feral points.
 */
package xyz.fennerix.storms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * auren-feral.json: feral weather is a geography. Settled rectangles and havens run tame,
 * the open wilderness runs wild with boosted storm conditions. Without the file, everything
 * is tame.
 */
final class Feral {
    private Feral() {}

    /**
     * The bounds are inclusive, and the corners may be given in any order.
     */
    private record Rect(double x1, double z1, double x2, double z2) {
        boolean has(double x, double z) {
            return x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                && z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
        }
    }

    private static final Path FILE =
        FMLPaths.CONFIGDIR.get().resolve("auren-feral.json");
    /**
     * Holds the modification time of the last successful load. It is -1 when no file is present
     * and -2 after a failed read, so the next check reloads.
     */
    private static long stamp = -1;
    private static long checked;
    private static boolean enabled;
    private static List<Rect> settled = List.of();
    private static List<Rect> havens = List.of();
    /**
     * These are the defaults. A reload also restores them for any key missing from the storms
     * object.
     */
    static double capeBoost = 1.5;
    static double shearAdd = 0.3;
    static double perDay = 6.0;
    static int crowd = 2;

    private static synchronized void refresh() {
        // Check the file at most every 2 s; reload only when its modification time changes
        long now = System.currentTimeMillis();
        // Calls within 2 s of the last check return at once, so repeated feral queries cost little
        // disk access.
        if (now - checked < 2000) {
            return;
        }
        checked = now;
        try {
            if (!Files.isRegularFile(FILE)) {
                // A missing file turns the zones off. The old rectangles are left in place but are
                // not consulted while enabled is false.
                enabled = false;
                stamp = -1;
                return;
            }
            long mtime = Files.getLastModifiedTime(FILE).toMillis();
            if (mtime == stamp) {
                return;
            }
            JsonObject root = JsonParser.parseString(
                Files.readString(FILE)).getAsJsonObject();
            // Feral weather is on unless the file explicitly sets enabled to false.
            boolean newEnabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            List<Rect> newSettled = rects(root, "settled");
            List<Rect> newHavens = rects(root, "havens");
            JsonObject storms = root.has("storms")
                ? root.getAsJsonObject("storms") : new JsonObject();
            double newCapeBoost = storms.has("capeBoost") ? storms.get("capeBoost").getAsDouble() : 1.5;
            double newShearAdd = storms.has("shearAdd") ? storms.get("shearAdd").getAsDouble() : 0.3;
            double newPerDay = storms.has("perPlayerPerDay") ? storms.get("perPlayerPerDay").getAsDouble() : 6;
            int newCrowd = storms.has("maxNear") ? storms.get("maxNear").getAsInt() : 2;
            enabled = newEnabled;
            settled = newSettled;
            havens = newHavens;
            capeBoost = newCapeBoost;
            shearAdd = newShearAdd;
            perDay = newPerDay;
            crowd = newCrowd;
            // The stamp is recorded only after every field has parsed, so a read that fails
            // partway is retried.
            stamp = mtime;
            AurenStorms.LOG.info("Feral weather {}: {} settled areas, CAPE x{}, {} storms per player-day",
                enabled ? "on" : "off", settled.size(), capeBoost, perDay);
        } catch (Exception e) {
            AurenStorms.LOG.error("Cannot read {}; keeping the last good feral zones", FILE, e);
            stamp = -2; // retry on the next check even if the file keeps its timestamp
        }
    }

    private static List<Rect> rects(JsonObject root, String key) {
        List<Rect> out = new ArrayList<>();
        if (!root.has(key)) {
            return out;
        }
        for (JsonElement element : root.getAsJsonArray(key)) {
            JsonObject rect = element.getAsJsonObject();
            // A rectangle missing any coordinate throws here, and the exception is handled by
            // refresh's catch.
            out.add(new Rect(rect.get("x1").getAsDouble(), rect.get("z1").getAsDouble(),
                rect.get("x2").getAsDouble(), rect.get("z2").getAsDouble()));
        }
        return out;
    }

    /** Wild unless disabled or inside a settled area or a haven. */
    static boolean feral(double x, double z) {
        // Refreshes first, so a change to the file takes effect within about 2 s without a
        // restart.
        refresh();
        if (!enabled) {
            return false;
        }
        for (Rect r : settled) {
            if (r.has(x, z)) {
                return false;
            }
        }
        for (Rect r : havens) {
            if (r.has(x, z)) {
                return false;
            }
        }
        return true;
    }

    static double cape(double cape, double x, double z) {
        // Example: with the default boost of 1.5, a CAPE of 2000 becomes 3000 at a feral point.
        return feral(x, z) ? cape * capeBoost : cape;
    }

    static double shear(double shear, double x, double z) {
        // Example: with the default addition of 0.3, a shear of 0.5 becomes 0.8 at a feral point.
        return feral(x, z) ? shear + shearAdd : shear;
    }
}
