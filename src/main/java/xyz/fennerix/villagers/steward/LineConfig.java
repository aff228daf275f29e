/*
 * The railway's ground in the steward's towns, as a separate TOML file: rectangles of ground kept
 * clear of plots, paths and masonry (the line, its stations and yards), and the cells where a
 * station's yard meets a town, which join the town's road network. keepOut parses the rectangles
 * again only when the config list changes; kept tests a column or a box against them; feet gives
 * one town's joining cells.
 */
package xyz.fennerix.villagers.steward;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class LineConfig {

    public static final String FILE = "auren-steward-line.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> KEEP;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FEET;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The railway's ground: the steward builds nothing on it, lays no road or path over it and faces no bank inside it.")
                .push("line");
        KEEP = b.comment("Rectangles \"x1 z1 x2 z2\" (world blocks, every height, both corners included).")
                .defineList("keepOut", List.of(), v -> v instanceof String s && s.trim().matches("-?\\d+ -?\\d+ -?\\d+ -?\\d+"));
        FEET = b.comment("Where a station meets a town: \"town x z\", a cell that joins the town's roads.")
                .defineList("feet", List.of(), v -> v instanceof String s && s.trim().matches("\\S+ -?\\d+ -?\\d+"));
        b.pop();
        SPEC = b.build();
    }

    private LineConfig() {}

    private static List<? extends String> seen;
    private static List<Roads.Box> boxes = List.of();

    /** The kept rectangles, parsed again only when the config list changes. */
    static synchronized List<Roads.Box> keepOut() {
        List<? extends String> now = KEEP.get();
        if (now != seen) {
            List<Roads.Box> out = new ArrayList<>();
            for (String s : now) {
                String[] p = s.trim().split("\\s+");
                int a = Integer.parseInt(p[0]), c = Integer.parseInt(p[1]);
                int d = Integer.parseInt(p[2]), e = Integer.parseInt(p[3]);
                // Corners may come in any order.
                out.add(new Roads.Box(Math.min(a, d), Math.min(c, e), Math.max(a, d), Math.max(c, e)));
            }
            boxes = List.copyOf(out);
            seen = now;
        }
        return boxes;
    }

    /** Whether the column lies on the railway's ground. */
    static boolean kept(int x, int z) {
        for (Roads.Box b : keepOut()) {
            if (b.has(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the box (both corners included) touches the railway's ground. */
    static boolean kept(int x1, int z1, int x2, int z2) {
        for (Roads.Box b : keepOut()) {
            if (b.x1() <= Math.max(x1, x2) && b.x2() >= Math.min(x1, x2)
                    && b.z1() <= Math.max(z1, z2) && b.z2() >= Math.min(z1, z2)) {
                return true;
            }
        }
        return false;
    }

    /** The {x, z} cells where the railway meets the named town. */
    static Iterable<int[]> feet(String town) {
        List<int[]> out = new ArrayList<>();
        for (String s : FEET.get()) {
            String[] p = s.trim().split("\\s+");
            if (p[0].equals(town)) {
                out.add(new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])});
            }
        }
        return out;
    }
}
