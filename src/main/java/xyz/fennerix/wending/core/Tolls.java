/*
 * Picks a character's next mark by a weighted random draw. pick expands each eligible mark into as
 * many pool slots as its weight, then chooses one slot uniformly, and falls back to mana_scar when
 * nothing qualifies. ROAD_DEFAULT is a ready-made weight table.
 */
package xyz.fennerix.wending.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class Tolls {
    /** All marks that exist. */
    public static final Set<String> MARKS = Set.of("offhand", "arm_main", "leg", "sense",
            "mana_scar", "stained_name", "years", "memory", "crown_bound");

    /** Default mark weights. */
    public static final Map<String, Integer> ROAD_DEFAULT = new LinkedHashMap<>();

    static {
        ROAD_DEFAULT.put("offhand", 3);
        ROAD_DEFAULT.put("arm_main", 2);
        ROAD_DEFAULT.put("leg", 3);
        ROAD_DEFAULT.put("sense", 3);
        ROAD_DEFAULT.put("mana_scar", 4);
        ROAD_DEFAULT.put("stained_name", 2);
        ROAD_DEFAULT.put("years", 2);
        ROAD_DEFAULT.put("memory", 3);
    }

    public static final List<String> OFFERINGS = List.of("formula", "mana_slice", "cherished_item", "scar");

    /** Pick the next mark by weight, skipping held, unsupported and unknown marks; falls back to mana_scar. */
    public static String pick(
            Map<String, Integer> weights,
            Set<String> held,
            Set<String> unsupported,
            Random random
    ) {
        List<String> pool = new ArrayList<>();
        weights.forEach((mark, w) -> {
            // crown_bound is in MARKS but not in ROAD_DEFAULT, so the default weights never draw
            // it.
            if (!held.contains(mark) && !unsupported.contains(mark) && MARKS.contains(mark)) {
                // A weight of 3 adds three slots. With nothing held, ROAD_DEFAULT totals 22 slots,
                // giving mana_scar 4/22. Zero or negative weights add no slots.
                for (int i = 0; i < w; i++) {
                    pool.add(mark);
                }
            }
        });
        if (pool.isEmpty()) {
            // Returned even when mana_scar is held or unsupported.
            return "mana_scar";
        }
        return pool.get(random.nextInt(pool.size()));
    }

    private Tolls() {
    }
}
