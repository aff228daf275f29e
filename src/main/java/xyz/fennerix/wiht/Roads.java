/*
 * Keeps the old-road lines read from roads.json in the mod's config folder and answers whether a
 * block position is on an old road or an ordinary road. load() clears and refills the shared OLD
 * list, writing an empty template first if the file is absent. onOldRoad measures the distance to
 * each drawn segment, and falls back to a block scan through blockNear only while OLD is empty.
 * onRoad always uses the block scan. A failed load leaves OLD empty, so callers fall back to the
 * stone test.
 */
package xyz.fennerix.wiht;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

// The old roads, which the barghest follows.
//
// A server lays its roads one line of coordinates at a time in roads.json, each with a
// width — and until they are laid, the barghest runs the old road wherever its stone
// is still underfoot.
public final class Roads {
    private Roads() {}

    /**
     * Consecutive [x, z] points form the segments of one road, in file order; width is in blocks
     * and is added to the caller's slack before comparing distances.
     */
    record Line(List<double[]> points, double width) {}

    /**
     * Shared between load() and onOldRoad; whether it is empty decides which test onOldRoad uses.
     */
    static final List<Line> OLD = new ArrayList<>();

    static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("auren-wiht");
    }

    // Reads roads.json; on failure the records are cleared and the reason is returned.
    static String load() {
        // Cleared first so that calling load() again replaces the earlier roads instead of adding
        // to them.
        OLD.clear();
        try {
            Files.createDirectories(dir());
            Path f = dir().resolve("roads.json");
            if (!Files.exists(f)) {
                Files.writeString(f, """
                        {
                          "_": "The old Ianorian roads, for the barghest: each a list of [x, z] points and a width in blocks. Empty: the road is wherever its stone is underfoot (oldRoadBlocks).",
                          "roads": []
                        }
                        """);
            }
            JsonObject o = new Gson().fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : o.getAsJsonArray("roads")) {
                JsonObject r = e.getAsJsonObject();
                List<double[]> pts = new ArrayList<>();
                for (JsonElement p : r.getAsJsonArray("points")) {
                    pts.add(new double[] {p.getAsJsonArray().get(0).getAsDouble(),
                        p.getAsJsonArray().get(1).getAsDouble()});
                }
                // A single point makes no segment; throwing sends control to the catch, which
                // discards every road already read, not only this one.
                if (pts.size() < 2) throw new IllegalArgumentException("a road needs two points");
                // A missing width defaults to 4.0 blocks.
                OLD.add(new Line(pts, r.has("width") ? r.get("width").getAsDouble() : 4.0));
            }
            // An empty string means success; callers check it with isEmpty().
            return "";
        } catch (Exception ex) {
            AurenWiht.LOG.error("auren-wiht: roads.json refused: {}", ex.toString());
            OLD.clear();
            return ex.toString();
        }
    }

    /**
     * Returns the distance from (px, pz) to the segment a–b: t is where the point projects onto
     * the line, clamped to [0, 1] so points beyond an end measure to that end.
     */
    static double segDist(double px, double pz, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double len = dx * dx + dz * dz;
        // A zero-length segment takes t = 0, which is the distance to a. Example: a=(0,0),
        // b=(10,0), point (15,3) gives t=1.5, clamped to 1, so the distance to (10,0) is
        // sqrt(25+9) ≈ 5.83.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - a[0]) * dx + (pz - a[1]) * dz) / len));
        double x = a[0] + t * dx - px, z = a[1] + t * dz - pz;
        return Math.sqrt(x * x + z * z);
    }

    // Is this spot upon an old road? Drawn records speak when there are any; only when
    // there are none does the config's run of stone serve.
    public static boolean onOldRoad(Level level, BlockPos pos, int slack) {
        if (!OLD.isEmpty()) {
            for (Line l : OLD) {
                for (int i = 1; i < l.points.size(); i++) {
                    // The block centre (+0.5 on each axis) is measured; width 4 with slack 2
                    // accepts anything within 6 blocks of any segment.
                    if (segDist(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, l.points.get(i - 1), l.points.get(i))
                            <= l.width + slack) return true;
                }
            }
            return false;
        }
        // The fallback radius is capped at 4, so a large slack never scans more than a 9×9 area.
        return blockNear(level, pos, Math.min(slack, 4), WihtConfig.OLD_ROAD_BLOCKS.get());
    }

    public static boolean onRoad(Level level, BlockPos pos) {
        return blockNear(level, pos, 1, WihtConfig.ROAD_BLOCKS.get());
    }

    static boolean blockNear(Level level, BlockPos pos, int r, List<? extends String> ids) {
        // The box runs r blocks out on both horizontal axes and from two below the position up to
        // its own level; r = 1 checks 3×3×3 = 27 blocks.
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-r, -2, -r), pos.m_7918_(r, 0, r))) {
            ResourceLocation k = ForgeRegistries.BLOCKS.getKey(level.m_8055_(p).m_60734_());
            // Compares registry id strings, so config entries must be written as full ids; blocks
            // with no key never match.
            if (k != null && ids.contains(k.toString())) return true;
        }
        return false;
    }
}
