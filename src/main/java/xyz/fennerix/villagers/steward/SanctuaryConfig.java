/*
 * Holds the sanctuary settings as a Forge config spec and turns the areas list into Area shapes
 * that can test a point. The static block defines every value under the "sanctuary" table, so the
 * keys read as sanctuary.enabled, sanctuary.areas and so on, and SPEC is built last, after all of
 * them. areas() parses lazily and keeps the result, so callers can ask on every check without
 * parsing again.
 */
package xyz.fennerix.villagers.steward;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The sanctuaries: overworld areas, circles or rectangles at every height, where no hostile mob
 * spawns by natural means.
 */
public final class SanctuaryConfig {

    public static final String FILE = "auren-sanctuary.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> AREAS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALSO;
    public static final ForgeConfigSpec.IntValue SWEEP_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Sanctuaries: no hostile mob spawns inside one, by any natural means (night, darkness, spawners, patrols, structures,",
                  "reinforcements). Raids the burhs send (event spawns), spawn eggs, commands and buckets are let through. Hostile means a",
                  "MONSTER-category mob, anything that counts as an enemy, or a mob named in alsoDeny.")
         .push("sanctuary");

        ENABLED = b.define("enabled", false);

        // After trimming, an entry must be three or four integers separated by single spaces, so
        // "10  20 5" with two spaces is refused; areas() relies on this to find exactly three or
        // four parts.
        AREAS = b.comment("Overworld areas, each either a circle \"x z r\" or a rectangle \"x1 z1 x2 z2\" (world blocks, every height).")
                 .defineList("areas", List.of(), v -> v instanceof String s && s.trim().matches("-?\\d+ -?\\d+ -?\\d+( -?\\d+)?"));

        ALSO = b.comment("Mobs to keep out that do not count as hostile on their own, by id (\"modid:name\").")
                .defineList("alsoDeny", List.of(), v -> v instanceof String s && s.contains(":"));

        SWEEP_SECONDS = b.comment("Every so many seconds, hostile mobs already inside that a player has not kept (named, tamed, a raid's,",
                                  "or otherwise persistent) are taken away, so none wander in from outside. 0 = never.")
                         .defineInRange("sweepSeconds", 30, 0, 3600);

        b.pop();
        SPEC = b.build();
    }

    private SanctuaryConfig() {}

    /** One area, normalised to blocks. Circle when r > 0, axis-aligned rectangle (AABB) otherwise. */
    record Area(int x1, int z1, int x2, int z2, int r) {
        /**
         * A circle is centred on (x1, z1): with r 16 at 100 200, the point 110 212 gives 100 + 144
         * = 244, which is within 256, so it is inside. A rectangle includes its last block: bounds
         * 0..9 accept x up to 9.99 and refuse 10.
         */
        boolean has(double x, double z) {
            if (r > 0) {
                double dx = x - x1, dz = z - z1;
                return dx * dx + dz * dz <= (double) r * r;
            }
            return x >= x1 && x < x2 + 1 && z >= z1 && z < z2 + 1;
        }
    }

    private static List<? extends String> seen;
    private static List<Area> areas = List.of();

    /** The configured areas, parsed again only when the config list changes. */
    static synchronized List<Area> areas() {
        List<? extends String> now = AREAS.get();
        // The lists are compared by reference, not by content, so a new list object from the
        // config triggers a parse even when its entries are equal. The same object is never parsed
        // twice, and both fields change only under the method's lock.
        if (now != seen) {
            List<Area> out = new ArrayList<>();
            for (String s : now) {
                String[] p = s.trim().split("\\s+");
                int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]), c = Integer.parseInt(p[2]);
                if (p.length == 3) {
                    out.add(new Area(a, b, 0, 0, c));
                } else {
                    int d = Integer.parseInt(p[3]);
                    // Corners may come in any order: "10 5 0 -5" is stored as x 0..10 and z -5..5,
                    // so has() can take x1 <= x2 and z1 <= z2 as given.
                    out.add(new Area(Math.min(a, c), Math.min(b, d), Math.max(a, c), Math.max(b, d), 0));
                }
            }
            areas = List.copyOf(out);
            seen = now;
        }
        return areas;
    }

}
