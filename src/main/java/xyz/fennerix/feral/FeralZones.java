/*
 * Keeps the mod's settings in static fields that Wilds reads on every spawn event and server tick.
 * Callers invoke refresh, or go through haven and feral, which call it first. refresh polls the
 * file's modification time at most every two seconds and re-parses only when that time changes.
 * Rect holds one named rectangle on the x/z plane.
 */
package xyz.fennerix.feral;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/** Reads config/auren-feral.json: the "settled" areas ferals leave alone, the havens where
 *  no hostiles spawn, how the wilds spawn, and how hard they hit. Re-read when the file's
 *  timestamp changes, so edits apply live; a broken file keeps the last good zones. */
public final class FeralZones {
    private FeralZones() {}

    public record Rect(String name, double x1, double z1, double x2, double z2) {
        /**
         * Bounds are inclusive and the corners may be given in any order: (10, 0)-(0, 10) contains
         * x 0, z 10 exactly as (0, 0)-(10, 10) does.
         */
        boolean has(double x, double z) {
            return x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                    && z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
        }
    }

    static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("auren-feral.json");

    /**
     * Modification time of the last successful read; -1 means no file has been read, so any real
     * timestamp differs from it.
     */
    private static long stamp = -1;
    /**
     * Wall-clock time of the last poll, used only by the two-second throttle.
     */
    private static long checked;
    /**
     * Starts false, so haven and feral both answer false until a file has been read that enables
     * the mod.
     */
    private static boolean enabled;
    private static List<Rect> settled = List.of();
    private static List<Rect> havens = List.of();
    static int every = 5, attempts = 6, maxNearby = 28;
    static int radiusMin = 24, radiusMax = 56;
    static double health = 0.5, damage = 0.3;

    static synchronized void refresh() {
        long now = System.currentTimeMillis();
        if (now - checked < 2000) return;      // poll at most every two seconds
        checked = now;
        try {
            // With no file the mod turns off, and resetting stamp makes a file created later get
            // read.
            if (!Files.isRegularFile(FILE)) { enabled = false; stamp = -1; return; }
            long m = Files.getLastModifiedTime(FILE).toMillis();
            if (m == stamp) return;
            JsonObject o = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            // An absent "enabled" key means on; only an explicit false turns the mod off.
            boolean en = !o.has("enabled") || o.get("enabled").getAsBoolean();
            // Gson's getAsJsonArray gives null for an absent key, and rects turns that into an
            // empty list.
            List<Rect> s = rects(o.getAsJsonArray("settled"));
            List<Rect> h = rects(o.getAsJsonArray("havens"));
            JsonObject mobs = o.has("mobs") ? o.getAsJsonObject("mobs") : new JsonObject();
            // everySeconds is held at 1 or more, so a spawn round comes at most once every 20
            // ticks.
            every = Math.max(1, num(mobs, "everySeconds", 5));
            attempts = Math.max(0, num(mobs, "attemptsPerPlayer", 6));
            maxNearby = num(mobs, "maxNearby", 28);
            radiusMin = num(mobs, "radiusMin", 24);
            // radiusMax is kept above radiusMin: min 24 with max 10 gives 25, so the spawn ring
            // always has width.
            radiusMax = Math.max(radiusMin + 1, num(mobs, "radiusMax", 56));
            health = mobs.has("healthBoost") ? mobs.get("healthBoost").getAsDouble() : 0.5;
            damage = mobs.has("damageBoost") ? mobs.get("damageBoost").getAsDouble() : 0.3;
            // stamp is stored only after every field has parsed, so a failure part-way leaves the
            // timestamp unrecorded and the file is read again.
            enabled = en;
            settled = s;
            havens = h;
            stamp = m;
            AurenFeral.LOG.info("Auren Feral: {} ({} settled areas, {} havens, {} spawn tries every {} s)",
                    enabled ? "on" : "off", settled.size(), havens.size(), attempts, every);
        } catch (Exception e) {
            AurenFeral.LOG.error("Auren Feral: cannot read {}; keeping the last good zones", FILE, e);
            stamp = -2;                         // re-read on the next check
        }
    }

    /**
     * A value that is not a number makes getAsInt throw, which reaches the catch in refresh.
     */
    private static int num(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }

    private static List<Rect> rects(JsonArray a) {
        List<Rect> out = new ArrayList<>();
        if (a == null) return out;
        for (JsonElement e : a) {
            JsonObject r = e.getAsJsonObject();
            // name is optional and defaults to the empty string; a missing coordinate throws and
            // is caught by refresh.
            out.add(new Rect(r.has("name") ? r.get("name").getAsString() : "",
                    r.get("x1").getAsDouble(), r.get("z1").getAsDouble(),
                    r.get("x2").getAsDouble(), r.get("z2").getAsDouble()));
        }
        return out;
    }

    /** A haven: no natural hostile spawning there at all. */
    public static boolean haven(double x, double z) {
        // Cheap on every spawn event, since refresh returns at once inside the two-second window.
        refresh();
        if (!enabled) return false;
        for (Rect r : havens) if (r.has(x, z)) return true;
        return false;
    }

    /** True where the wilds are actually wild: not inside a settled area or a haven. */
    public static boolean feral(double x, double z) {
        refresh();
        if (!enabled) return false;
        // Settled areas and havens both count as tame ground, and a disabled mod makes nowhere
        // feral, which stops the boosts and the extra spawning.
        for (Rect r : settled) if (r.has(x, z)) return false;
        for (Rect r : havens) if (r.has(x, z)) return false;
        return true;
    }
}
